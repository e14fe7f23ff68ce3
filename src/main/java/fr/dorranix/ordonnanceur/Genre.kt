package fr.dorranix.ordonnanceur

/**
 * Le genre d'une tâche, c'est-à-dire la famille de machines qui sait la faire — référence opaque,
 * sans sémantique ici.
 *
 * Deux genres sont égaux s'ils portent le même nom, qui ne peut pas être vide.
 */
data class Genre(val nom: String) {
    init {
        // isNotBlank also rejects names made only of spaces, such as " ".
        require(nom.isNotBlank()) { "un genre sans nom ne se relit pas" }
    }

    override fun toString(): String = nom
}
