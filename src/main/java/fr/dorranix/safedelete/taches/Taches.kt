package fr.dorranix.safedelete.taches

import fr.dorranix.safedelete.contrat.Contrats
import fr.dorranix.safedelete.geste.EtatDeGeste
import fr.dorranix.safedelete.ordonnancement.Genres
import fr.dorranix.safedelete.ordonnancement.Ordonnancement
import fr.dorranix.safedelete.suppression.Suppressions
import fr.dorranix.safedelete.travaux.Chantiers

/**
 * L'état unifié des tâches : UN endroit qui dit ce qui s'accomplit, où on
 * en est, et ce que cela demande à l'utilisateur quand il faut quelque
 * chose de lui.
 *
 * DEUX SOURCES, UN SEUL RENDU :
 *  - les travaux de l'ordonnanceur ([Ordonnancement]) ;
 *  - les SUPPRESSIONS tenues par [Suppressions].
 * Ce module ne fait que les RENDRE lisibles : il ne décide rien, n'ouvre
 * aucun canal, ne pause rien.
 */
object Taches {

    /** Identifiants stables des tâches. */
    const val VOIE_LONGUE = "voie:longue"
    const val VOIE_UNITE = "voie:unite"
    const val VOIE_VERDICTS = "voie:verdicts"
    const val FILE_UNITE = "file:unite"
    const val DEPOT_SYSTEME = "depot:systeme"
    const val TRANSITION = "transition:contrat"

    /**
     * Rebuilds the whole list on every read, so counting costs as much as a full call to toutes().
     */
    val combien: Int
        get() = toutes().size

    fun toutes(): List<Tache> {
        val taches = mutableListOf<Tache>()

        // ─── Les travaux de l'Ordonnanceur ───
        val pourquoiCaNAvancePas = Ordonnancement.pourquoiCaNAvancePas()
        // Only EN_COURS counts as running. Every other state, including EN_RECUL, is shown as
        // EN_ATTENTE.
        taches += Ordonnancement.file.toutes().map { tache ->
            val enCours = tache.etat == fr.dorranix.ordonnanceur.EtatDeTache.EN_COURS
            val (groupe, voie) = when (tache.genre) {
                Genres.SCAN -> TypeDeTache.SCAN_LOCAL to Voie.LONGUE
                Genres.CAMPAGNE -> TypeDeTache.SUPPRESSION to Voie.LONGUE
                Genres.UNITAIRE -> TypeDeTache.SUPPRESSION to Voie.UNITE
                Genres.RELEVE -> TypeDeTache.RELEVE to Voie.VERDICTS
                // Un genre étranger : on le montre sans prétendre connaître
                // son chemin — ce n'est pas à ce module d'en décider.
                else -> TypeDeTache.RELEVE to Voie.AUCUNE
            }
            val avancement = when {
                // A running task reads the progress of its voie's Chantier. AUCUNE has none, so it
                // always falls back to "démarrage…".
                enCours -> when (voie) {
                    Voie.LONGUE -> Chantiers.longs.avancement
                    Voie.UNITE -> Chantiers.unite.avancement
                    Voie.VERDICTS -> Chantiers.verdicts.avancement
                    Voie.AUCUNE -> ""
                }.ifBlank { "démarrage…" }
                else -> pourquoiCaNAvancePas.firstOrNull { it.contains("« ${tache.libelle} »") }
                    .orEmpty()
            }
            Tache(
                // Une tâche en cours prend l'identifiant de sa voie ;
                // sinon celui de l'ordonnanceur.
                cle = if (enCours) when (voie) {
                    Voie.LONGUE -> VOIE_LONGUE
                    Voie.UNITE -> VOIE_UNITE
                    Voie.VERDICTS -> VOIE_VERDICTS
                    Voie.AUCUNE -> "ordonnanceur:${tache.id}"
                } else "ordonnanceur:${tache.id}",
                type = groupe,
                libelle = tache.libelle,
                etat = if (enCours) EtatDeTache.EN_COURS else EtatDeTache.EN_ATTENTE,
                voie = voie,
                // Une suppression unitaire nomme son sujet dans son
                // libellé ; une campagne compte les médias de sa charge ;
                // le reste n'a pas de périmètre.
                perimetre = when (tache.genre) {
                    Genres.UNITAIRE ->
                        Perimetre.Un(tache.libelle.substringAfter("Suppression de ", tache.libelle))
                    Genres.CAMPAGNE ->
                        Perimetre.Plusieurs(
                            tache.charge["medias"].orEmpty()
                                .split(',').count { it.isNotBlank() }
                        )
                    else -> Perimetre.Rien
                },
                detail = avancement,
                attend = if (tache.etat == fr.dorranix.ordonnanceur.EtatDeTache.EN_RECUL)
                    "l'heure du prochain essai" else null,
                actions = if (enCours && voie in listOf(Voie.LONGUE, Voie.VERDICTS))
                    listOf(GesteDeTache.ARRETER) else emptyList()
            )
        }

        // ─── Les suppressions à l'unité en file ───
        val noms = Suppressions.nomsEnAttente(5)
        // The item being processed is left out of the waiting count and shown in recul instead.
        // For example, 6 queued with one in progress gives 5. At zero or below, no FILE_UNITE task
        // is added.
        Suppressions.enAttente.size.minus(if (Suppressions.nomEnTraitement != null) 1 else 0)
            .takeIf { it > 0 }
            ?.let { global ->
                taches += Tache(
                    cle = FILE_UNITE,
                    type = TypeDeTache.SUPPRESSION,
                    libelle = "$global suppression(s) à l'unité en attente",
                    etat = EtatDeTache.EN_ATTENTE,
                    voie = Voie.UNITE,
                    perimetre = Perimetre.Plusieurs(global),
                    detail = noms.take(4).joinToString(", ") +
                        if (global > noms.take(4).size)
                            " et ${global - noms.take(4).size} autre(s)" else "",
                    attend = Suppressions.nomEnTraitement
                        ?.let { "la suppression de $it" },
                    actions = listOf(GesteDeTache.VIDER)
                )
            }

        // ─── La transition de contrat qui attend une réponse ───
        Suppressions.transitionEnAttente?.let { (avant, apres) ->
            // Le nombre de suppressions liées à l'ancienne politique.
            val vises = Suppressions.liesA(avant)
            taches += Tache(
                cle = TRANSITION,
                type = TypeDeTache.SUPPRESSION,
                libelle = "La politique a changé depuis ces demandes",
                etat = EtatDeTache.ATTEND_VOUS,
                voie = Voie.AUCUNE,
                perimetre = Perimetre.Plusieurs(vises),
                detail = buildString {
                    // The text is trimmed at both ends only. Spaces inside are left as they are.
                    append(vises); append(" suppression(s) ont été demandées sous une politique qui n'" +
                        "est plus celle en vigueur. ")
                    // Ce qui a changé entre les deux politiques, en clair.
                    append(
                        Contrats.lisible(avant, apres).joinToString(" ")
                        + " Elles repasseront TOUS leurs contrôles sous la nouvelle politique — la" +
                        " question est de savoir si vous voulez qu'elles partent quand même."
                    )
                }.trim(),
                // Deux réponses EXPLICITES, pas un Annuler ambigu : on ne
                // s'affranchit pas d'un contrôle par défaut.
                actions = listOf(GesteDeTache.POURSUIVRE, GesteDeTache.REFUSER)
            )
        }

        // ─── Les suppressions qui attendent une autorisation ───
        // Sans état de geste, il n'y a rien à montrer.
        Suppressions.attentes().forEach { attente ->
            val restants = attente.ordres.size
            // A waiting with no gesture state is skipped. The loop moves on to the next one.
            val geste = Suppressions.etatDuGeste(attente.cle) ?: return@forEach
            // PRESENTE means the system window is already open. The label stays plain and no
            // gesture is offered.
            val verrouillee = geste == EtatDeGeste.PRESENTE
            taches += Tache(
                cle = attente.cle,
                type = TypeDeTache.SUPPRESSION,
                libelle = if (verrouillee) attente.libelle
                    else "${attente.libelle} — $restants fichier(s) attendent VOTRE autorisation",
                etat = EtatDeTache.ATTEND_VOUS,
                voie = Voie.AUCUNE,
                perimetre = Perimetre.Plusieurs(restants),
                detail = when (geste) {
                    EtatDeGeste.PRESENTE -> "la fenêtre du système est ouverte."
                    EtatDeGeste.SUSPENDU -> "Le système n'a pas pu ouvrir la fenêtre, et l'application ne réessaie pas d'elle-même. RIEN n'a été effacé et rien n'est perdu : « Autoriser maintenant » redemande."
                    EtatDeGeste.GROUPE -> "Une suppression en masse est en cours : les autorisations se groupent plutôt que d'ouvrir une fenêtre par fichier. « Autoriser maintenant » passe outre."
                    EtatDeGeste.ATTEND_LE_SYSTEME -> "Android demande votre autorisation pour que l'application puisse les effacer elle-même. Une fois accordée, chacun sera rehaché et revérifié auprès du serveur avant de partir."
                },
                attend = if (geste == EtatDeGeste.GROUPE)
                    "la fin de la suppression en masse" else null,
                // La fenêtre du système déjà ouverte : aucun geste à
                // proposer.
                actions = if (verrouillee) emptyList()
                    else listOf(GesteDeTache.AUTORISER, GesteDeTache.ABANDONNER)
            )
        }

        // The order is fixed: scheduler jobs, then the unit queue, then the contract transition,
        // then the waitings for authorisation.
        return taches
    }

}
