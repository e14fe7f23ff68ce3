package fr.dorranix.safedelete.etat

/**
 * Every flag defaults to true and every count to 0. A default Etat raises no settings, media or
 * policy obstacle, so only the counts, such as empreintes or supprimables at 0, can block.
 */
data class Etat(
    /** La voie longue : libre, ou prise par un travail long. */
    val voieLongue: VoieLongue = VoieLongue.LIBRE,
    /** Le compte rendu du scan, ajouté aux motifs qui en parlent. */
    val avancementScan: String = "",
    /** La tâche, dans son détail — pour dire POURQUOI la voie est prise. */
    val tache: Tache = Tache.AUCUNE,
    /** Le relevé : empreintes déjà passées et total. */
    val verdictsFaits: Int = 0,
    val verdictsTotal: Int = 0,

    val reglagesComplets: Boolean = true,
    /** Le droit aux MÉDIAS (images et vidéos). */
    val accesMedias: Boolean = true,
    val localisationLisible: Boolean = true,
    val redemanderPossible: Boolean = true,
    val permissionsDejaDemandees: Boolean = true,

    /**
     * L'état de la politique a-t-il été LU ?
     * Faux tant que « Rafraîchir la liste » ne l'a pas interrogé.
     */
    val politiqueLue: Boolean = true,
    val politiqueApprouvee: Boolean = true,

    val empreintes: Int = 0,
    /** La liste est-elle COMPLÈTE ? */
    val listesCompletes: Boolean = true,
    val supprimables: Int = 0,
    val enAttente: Int = 0,
)

/**
 * LA DÉCISION. Pour chaque geste, ce qui le bloque et pourquoi, lu ici, en
 * pur, sans Android. Le bloqueur et son motif sont une seule valeur ; la
 * première règle vraie l'emporte.
 */
fun Etat.obstacle(geste: Geste): Obstacle? = when (geste) {

    // Media access is checked before a running scan. The trim drops the trailing space when
    // avancementScan is empty.
    Geste.SCANNER -> premier(
        bloque(!accesMedias, "Sans accès aux medias et aux vidéos, il n'y a rien à lire.") pour Cause.ACCES_MEDIAS,
        attend(scan, "Un scan local est déjà en cours. $avancementScan".trim()),
        // Le scan attend la fin des suppressions en attente.
        attend(enAttente > 0, "$enAttente suppression(s) en attente : elles finissent d'abord."),
    )

    // Any value other than LIBRE, a scan or another long job, leaves stopping allowed.
    Geste.ARRETER -> premier(
        bloque(!voieLonguePrise, "Aucun travail long n'est en cours."),
    )

    // With verdictsTotal at 0 the motif ends with a plain period, and "(3/10)." appears only once
    // a total is known.
    Geste.REINTERROGER -> premier(
        bloque(!reglagesComplets, "L'adresse de l'API et la clé manquent. Voir « Réglages ».") pour Cause.REGLAGES,
        bloque(empreintes == 0, "Aucun scan local enregistré — « Rescanner le téléphone » d'abord."),
        attend(
            tache == Tache.VERDICTS,
            "Les verdicts sont déjà en cours de relevé" +
                if (verdictsTotal > 0) " ($verdictsFaits/$verdictsTotal)." else ".",
        ),
    )

    // Both deletion gestures list the shared obstacles first, so settings, then policy, then a
    // running mass deletion, outrank any later rule.
    Geste.SUPPRIMER_UNE -> premier(*obstaclesDeSuppression())

    // « Tout supprimer » demande en plus une liste COMPLÈTE : un scan ou un
    // relevé en cours, des suppressions à l'unité en attente le retiennent.
    Geste.TOUT_SUPPRIMER -> premier(
        *obstaclesDeSuppression(),
        attend(
            scan,
            "Un scan local est en cours. La suppression en masse attend qu'il finisse — elle partage sa file. $avancementScan".trim(),
        ),
        attend(
            !listesCompletes,
            if (verdictsTotal > 0 && verdictsFaits >= verdictsTotal)
                "Le relevé se termine ($verdictsTotal empreintes) : « Tout supprimer » attend qu'il soit clos."
            else
                "La liste n'est pas complète" +
                    (if (verdictsTotal > 0) " ($verdictsFaits/$verdictsTotal examinées)" else "") +
                    " : « Tout supprimer » n'emporterait pas tout.",
        ),
        bloque(supprimables == 0, "Aucun fichier n'est prouvé sauvegardé."),
        attend(enAttente > 0, "$enAttente suppression(s) à l'unité attendent leur tour."),
    )

    Geste.RELIRE_LA_POLITIQUE ->
        premier(bloque(!reglagesComplets, "L'adresse de l'API et la clé manquent. Voir « Réglages ».") pour Cause.REGLAGES)

    // Approuver suppose une politique déjà lue ; les réglages ne bloquent pas ici.
    Geste.APPROUVER ->
        premier(bloque(!politiqueLue, "La politique n'a pas encore été lue. « Rafraîchir la liste » l'interroge."))

    // These gestures are never blocked.
    Geste.NAVIGUER,
    Geste.ENREGISTRER_REGLAGES,
    -> null
}

/** Sur quoi les demandes de permission portent : les MÉDIAS.
 *  Android 13+ les a éclatés en deux droits ; avant, un seul. */
fun permissionsMedias(versionAndroid: Int): Array<String> =
    if (versionAndroid >= android.os.Build.VERSION_CODES.TIRAMISU) {
        arrayOf(
            android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.READ_MEDIA_VIDEO,
        )
    } else {
        arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
    }

/**
 * La demande de permission a rendu la main. Sans accès effectif aux médias,
 * on REFUSE ; si une des permissions demandées porte sur les médias, on
 * DÉMARRE ; sinon on REND la main.
 */
fun suiteDeLaDemandeDesMedias(
    accesEffectif: Boolean,
    permissionsDemandees: Set<String>,
    permissionsMedias: Set<String>,
): SuiteDeLaDemandeDesMedias = when {
    // Access is checked first, so REFUSER wins even when media permissions were in the request.
    !accesEffectif -> SuiteDeLaDemandeDesMedias.REFUSER
    // An empty request set, or one without media permissions, gives RENDRE.
    permissionsDemandees.any { it in permissionsMedias } -> SuiteDeLaDemandeDesMedias.DEMARRER
    else -> SuiteDeLaDemandeDesMedias.RENDRE
}

/**
 * Le mot de fin d'une passe : seulement quand aucun scan ne tourne et que
 * le tampon est vide.
 */
fun motDeFinDePasse(scanEnCours: Boolean, restantAuTampon: Int): String? =
    when {
        // While scanning the result is always null, whatever the buffer holds.
        scanEnCours -> null
        // A negative remainder counts as an empty buffer.
        restantAuTampon <= 0 -> "examen terminé."
        else -> null
    }

/**
 * Le droit de DEMANDER les permissions manquantes : tant qu'elles n'ont
 * jamais été demandées, ou quand Android propose une justification.
 */
fun peutDemanderLesPermissions(dejaDemandees: Boolean, rationale: Boolean): Boolean =
    !dejaDemandees || rationale

/** Un scan local tourne sur la voie longue. */
val Etat.scan: Boolean get() = voieLongue == VoieLongue.SCAN
val Etat.voieLonguePrise: Boolean get() = voieLongue != VoieLongue.LIBRE

/**
 * Ce qui interdit une SUPPRESSION, unité ou masse : les réglages, la
 * politique (lue ET approuvée), et une suppression de masse déjà en cours.
 * Chaque cause nommée dit où agir.
 */
private fun Etat.obstaclesDeSuppression(): Array<Pair<Boolean, Obstacle>> = arrayOf(
    bloque(!reglagesComplets, "L'adresse de l'API et la clé manquent. Voir « Réglages ».") pour Cause.REGLAGES,
    bloque(
        !politiqueApprouvee,
        if (politiqueLue) "La politique de sécurité n'est pas approuvée sur cet appareil. Voir « Politique »."
        else "La politique n'a pas encore été lue : rien n'autorise une suppression. « Rafraîchir la liste » l'interroge.",
    ) pour Cause.POLITIQUE,
    attend(tache == Tache.CAMPAGNE, "Une suppression de masse est en cours."),
)

/**
 * Argument order is the priority: the first rule whose condition is true wins, and with none true
 * the result is null. Every motif is still built even when its condition is false.
 */
private fun premier(vararg regles: Pair<Boolean, Obstacle>): Obstacle? = regles.firstNotNullOfOrNull { (vrai, obstacle) -> obstacle.takeIf { vrai } }

/**
 * bloque yields Impossible and attend yields PasMaintenant, which is how a caller tells "cannot"
 * from "not yet".
 */
private fun bloque(condition: Boolean, motif: String): Pair<Boolean, Obstacle> = condition to Obstacle.Impossible(motif)
private fun attend(condition: Boolean, motif: String): Pair<Boolean, Obstacle> = condition to Obstacle.PasMaintenant(motif)

/** Attache à l'obstacle la cause qui dit où agir. */
private infix fun Pair<Boolean, Obstacle>.pour(cause: Cause): Pair<Boolean, Obstacle> =
    first to when (val obstacle = second) {
        is Obstacle.Impossible -> obstacle.copy(cause = cause)
        is Obstacle.PasMaintenant -> obstacle.copy(cause = cause)
    }

/**
 * Les avertissements qui ne BLOQUENT pas mais disent ce que la liste n'est
 * PAS : une tâche à la fois — scan > masse > relevé — puis les suppressions
 * en attente.
 */
fun Etat.avertissements(listeSeRemplit: Boolean): List<String> = listOfNotNull(
    incompletude(listeSeRemplit),
    if (enAttente > 0) "⏳ $enAttente suppression(s) en attente." else null,
)

/**
 * Only one task is reported, in order scan, mass deletion, then verdicts. Any other task gives
 * null.
 */
private fun Etat.incompletude(listeSeRemplit: Boolean): String? = when {
    scan -> ((if (listeSeRemplit) "⏳ SCAN LOCAL — la liste se complète au fur et à mesure. "
              else "⏳ SCAN LOCAL en cours. ") + avancementScan).trim()
    tache == Tache.CAMPAGNE ->
        "⏳ SUPPRESSION EN MASSE — la liste bouge sous vos yeux."
    tache != Tache.VERDICTS -> null
    // A total of 0 or less means the size is still unknown, so no fraction is shown.
    verdictsTotal <= 0 -> "⏳ LISTE PARTIELLE — relevé en cours, ce n'est pas tout."
    // For example, 12 done of 12 reads "Relevé complet (12 empreintes)" while the task is still
    // VERDICTS.
    verdictsFaits >= verdictsTotal ->
        // Toutes les empreintes sont passées, le relevé n'est pas encore clos.
        "⏳ Relevé complet ($verdictsTotal empreintes) — il se clôt."
    else -> "⏳ LISTE PARTIELLE — $verdictsFaits/$verdictsTotal relevées, ce n'est pas tout."
}
