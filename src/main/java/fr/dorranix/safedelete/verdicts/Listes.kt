package fr.dorranix.safedelete.verdicts

import fr.dorranix.safedelete.modele.Media

/**
 * Le rangement des médias en listes : la sortie de [ranger].
 */
class Listes(
    val supprimables: List<Media>,
    /** Paires (média, motif) que le classement range parmi les manquants. */
    val manquants: List<Pair<Media, String>>,
    /**
     * Paires (média, motif) dont le motif est « disparition ».
     */
    val disparues: List<Pair<Media, String>>,
    /**
     * Paires (média, motif) que le classement range parmi les indécises.
     */
    val indecises: List<Pair<Media, String>>,
) {
    companion object {
        /**
         * Shared result for an empty batch. Every call gets this same instance, built on read-only
         * empty lists.
         */
        val VIDES = Listes(emptyList(), emptyList(), emptyList(), emptyList())
    }
}
