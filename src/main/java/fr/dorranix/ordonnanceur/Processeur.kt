package fr.dorranix.ordonnanceur

/**
 * Une unité de calcul : elle prend une tâche, ou rien.
 */
interface Processeur {
    /** Son nom, pour la traçabilité. */
    val nom: String

    /** Ses affinités : les genres qu'il sait faire. */
    val affinite: Affinite

    /** Vrai si l'unité n'est pas occupée. */
    fun estLibre(): Boolean

    /**
     * Propose une tâche au processeur ; [quandCaFinit] reçoit son sort.
     *
     * @return vrai si la tâche a été acceptée. [quandCaFinit] ne doit être appelé que dans ce cas.
     */
    fun prendre(tache: Tache, quandCaFinit: (Sort) -> Unit): Boolean

}
