/*
 * Declares the media life cycle as a read-only table of transitions, with lookup helpers over it,
 * and nothing here changes any state. Each Transition pairs a starting state and an event with a
 * target state and a reason string. transition picks the row for a given state and event, while
 * sorties and entrées filter the rows that leave or enter a state. TERMINAUX and CE_QUI_MANQUE are
 * plain data kept beside the table.
 */
package fr.dorranix.safedelete.logique.automates

import java.util.Collections

/**
 * La table des transitions du cycle d'un média. Elle décrit le cycle,
 * elle n'agit sur rien.
 */
val CYCLE_DU_MÉDIA: List<Transition> = copieNonModifiable(listOf(

    // ----- L'observation -----

    Transition(
        MediaState.INCONNU, Evenement.LOT_PUBLIÉ, MediaState.À_VÉRIFIER,
        "l'inventaire local publie ses ajouts au tampon (Branchements)",
    ),
    Transition(
        MediaState.À_VÉRIFIER, Evenement.VERDICT_REÇU, MediaState.VERDICT_RENDU,
        "la pompe vide le tampon par lots de 200 et range les verdicts",
    ),

    // ----- La décision -----

    Transition(
        MediaState.VERDICT_RENDU, Evenement.MIS_EN_FILE, MediaState.EN_FILE,
        "le clic est accepté tout de suite ; rien n'est relâché pour autant",
    ),
    Transition(
        MediaState.EN_FILE, Evenement.EXAMEN_COMMENCÉ, MediaState.EN_TRAITEMENT,
        "les contrôles ont commencé : la demande ne s'annule plus",
    ),
    Transition(
        MediaState.EN_FILE, Evenement.FILE_VIDÉE, MediaState.VERDICT_RENDU,
        "vider la file ne touche pas à ce qui est déjà parti",
    ),

    // ----- Le traitement -----

    Transition(
        MediaState.EN_TRAITEMENT, Evenement.CONSERVÉ, MediaState.VERDICT_RENDU,
        "sans preuve fraîche et sans mandat, on garde — c'est l'arbitrage partout ici",
    ),
    Transition(
        MediaState.EN_TRAITEMENT, Evenement.EFFACÉ, MediaState.EFFACÉE,
        "rehaché et revalidé 280 ms plus tôt ; le fait est publié à l'instant où il a lieu",
    ),
    Transition(
        MediaState.EN_TRAITEMENT, Evenement.CONFIRMATION_REQUISE, MediaState.AU_DÉPÔT,
        "nous ne détenons pas ces fichiers : Android exige son dialogue, et c'est son droit",
    ),
    Transition(
        MediaState.EN_TRAITEMENT, Evenement.DROIT_DÉJÀ_VAIN, MediaState.HORS_D_ATTEINTE,
        "le droit avait été accordé et ça échoue encore : on le DIT, on ne boucle pas",
    ),

    // ----- Le dépôt -----

    Transition(
        MediaState.AU_DÉPÔT, Evenement.SOUMIS_AU_SYSTÈME, MediaState.SOUMIS,
        "une transaction Binder ne porte qu'un mégaoctet, d'où le plafond par demande",
    ),
    Transition(
        MediaState.AU_DÉPÔT, Evenement.ABANDON, MediaState.VERDICT_RENDU,
        "l'approbation change ou l'arrêt est demandé : le dépôt part avec",
    ),
    Transition(
        MediaState.SOUMIS, Evenement.ACCORD_DU_SYSTÈME, MediaState.AUTORISÉ,
        "le droit d'écrire est obtenu — il ne dispense d'aucun contrôle",
    ),
    Transition(
        MediaState.SOUMIS, Evenement.REFUS_DU_SYSTÈME, MediaState.AU_DÉPÔT,
        "un refus n'est pas un échec ; on ne redemande pas dans la foulée",
    ),

    // ----- Autorisé, repasse — JAMAIS directement effacé -----

    Transition(
        MediaState.AUTORISÉ, Evenement.EXAMEN_COMMENCÉ, MediaState.EN_TRAITEMENT,
        "les autorisés repassent par la relecture et la revalidation, sans exception",
    ),

    // ----- Le scan rebat tout -----

    Transition(
        MediaState.VERDICT_RENDU, Evenement.SCAN_ACHEVÉ, MediaState.INCONNU,
        "un scan achevé remplace tout : le tampon se vide et les verdicts s'élaguent",
    ),
    Transition(
        MediaState.AUTORISÉ, Evenement.SCAN_ACHEVÉ, MediaState.INCONNU,
        "« le droit a été accordé » est un constat daté ; on redécrit depuis zéro",
    ),
    Transition(
        MediaState.HORS_D_ATTEINTE, Evenement.SCAN_ACHEVÉ, MediaState.INCONNU,
        "LA SEULE SORTIE DE CET ÉTAT, et l'écran ne la nomme nulle part",
    ),
))

/**
 * EFFACÉE appears in the table only as a target and never as depuis, so sorties(EFFACÉE) is empty.
 */
val TERMINAUX: Set<MediaState> = setOf(MediaState.EFFACÉE)

/**
 * The contents are copied into a fresh ArrayList before wrapping, so later changes to the source
 * collection do not reach the result, and callers cannot modify it.
 */
private fun <T> copieNonModifiable(éléments: Collection<T>): List<T> =
    Collections.unmodifiableList(ArrayList(éléments))

/**
 * Returns null when no row pairs the state with the event, for example EFFACÉE with any event; if
 * two rows shared a pair, the first one listed would win. For example, transition(SOUMIS,
 * REFUS_DU_SYSTÈME) gives the row back to AU_DÉPÔT.
 */
fun transition(depuis: MediaState, par: Evenement): Transition? =
    CYCLE_DU_MÉDIA.firstOrNull { it.depuis == depuis && it.par == par }

/**
 * Keeps table order; for EN_TRAITEMENT this gives four rows: CONSERVÉ, EFFACÉ,
 * CONFIRMATION_REQUISE and DROIT_DÉJÀ_VAIN.
 */
fun sorties(état: MediaState): List<Transition> = CYCLE_DU_MÉDIA.filter { it.depuis == état }

/**
 * entrées(INCONNU) returns the three SCAN_ACHEVÉ rows, and entrées(EN_TRAITEMENT) returns the two
 * EXAMEN_COMMENCÉ rows, from EN_FILE and from AUTORISÉ.
 */
fun entrées(état: MediaState): List<Transition> = CYCLE_DU_MÉDIA.filter { it.vers == état }

/**
 * Ce que la table ne décrit pas encore.
 */
val CE_QUI_MANQUE: List<String> = copieNonModifiable(listOf(
    "la disparition externe (Magasin.Retrait) depuis n'importe quel état",
    "les étapes propres de la campagne, si elle en a",
    "la confirmation que les quatre listes sont une projection, pas des états",
))
