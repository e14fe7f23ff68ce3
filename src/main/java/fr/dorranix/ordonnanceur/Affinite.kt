package fr.dorranix.ordonnanceur

/**
 * L'ensemble des genres de tâches qu'un processeur accepte.
 *
 * Une affinité n'est jamais vide : un processeur qui n'accepterait rien ne servirait à rien.
 */
class Affinite private constructor(private val genres: Set<Genre>) {

    /** Dit si ce processeur sait faire une tâche de ce genre. */
    fun accepte(genre: Genre): Boolean = genres.contains(genre)

    override fun toString(): String = genres.joinToString(", ") { it.nom }

    companion object {
        /** Une affinité pour ces genres. Il en faut au moins un. */
        fun pour(vararg genres: Genre): Affinite {
            // Called with no genre at all, this throws IllegalArgumentException.
            require(genres.isNotEmpty()) {
                "une affinité vide ne prend rien : ce processeur ne servirait à rien"
            }
            // Duplicate genres collapse here, so pour(a, a) accepts exactly what pour(a) accepts.
            return Affinite(genres.toSet())
        }
    }
}
