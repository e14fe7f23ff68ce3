package fr.dorranix.ordonnanceur

/** Ce qui fait passer une tâche d'un état à un autre, selon la table de [CycleDeTache]. */
enum class EvenementDeTache {
    /** La tâche vient d'être attribuée à un processeur. */
    ATTRIBUTION,

    /** Le processeur est revenu et a conclu. */
    SUCCES,

    /** Le processeur est revenu et s'est planté. */
    ECHEC,

    /** Le temps de reculer est passé. */
    RECUL_ECOULE,

    /** La tâche est abandonnée. */
    ABANDON,

    /** Celui qui faisait la tâche est mort ; elle revient en attente. */
    REPRISE_APRES_MORT,
}
