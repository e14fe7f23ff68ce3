package fr.dorranix.inventaire

/**
 * Une ligne de l'inventaire : son [id] porte l'identité et sa [charge] ce qu'on en fait.
 */
class Entree<out T : Any>(
    val id: String,
    val charge: T,
) {
    /**
     * Prints only the id, so logging an entry never shows its charge.
     */
    override fun toString() = id
}
