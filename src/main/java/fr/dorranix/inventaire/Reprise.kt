package fr.dorranix.inventaire

/**
 * Ce qu'un rangement rend : les entrées et l'instant de la dernière reconstruction complète.
 */
class Reprise<out T : Any>(
    val entrees: List<Entree<T>>,
    val reconstruitA: Long,
)
