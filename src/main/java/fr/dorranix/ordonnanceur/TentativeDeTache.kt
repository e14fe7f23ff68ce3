package fr.dorranix.ordonnanceur

/**
 * Tentative portant sur une tâche.
 *
 * @property id l'identifiant de la tâche visée.
 */
public class TentativeDeTache internal constructor(internal val id: String)
