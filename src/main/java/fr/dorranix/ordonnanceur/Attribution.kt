package fr.dorranix.ordonnanceur

/**
 * Une tâche qui vient d'être attribuée, et la tentative qui la porte.
 */
data class Attribution(val tache: Tache, val tentative: TentativeDeTache)
