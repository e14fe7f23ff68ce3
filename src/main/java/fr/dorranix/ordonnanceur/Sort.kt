package fr.dorranix.ordonnanceur

/**
 * Le sort final d'une tâche.
 *
 *  - [Aboutie] : la tâche a réussi.
 *  - [Rompue]  : la tâche a échoué, pour le motif donné.
 *  - [Abandonnee] : la tâche a été retirée, pour le motif donné.
 */
public sealed interface Sort {
    /** La tâche a réussi. */
    public data object Aboutie : Sort

    /** A rompu ses tentatives pour la raison donnée. */
    public data class Rompue(val motif: String) : Sort

    /** Retirée pour le motif donné. */
    public data class Abandonnee(val motif: String) : Sort
}
