package fr.dorranix.safedelete.travaux

/**
 * Où se trouve une ressource vis-à-vis d'un travail, sur un [axe] donné.
 */
sealed interface Position {
    val axe: Axe

    /** La ressource est réservée, pour la raison donnée. */
    data class Reserve(
        override val axe: Axe,
        val pourquoi: String,
    ) : Position

    /** La ressource est tenue par un autre, nommé [par]. */
    data class TenuAilleurs(
        override val axe: Axe,
        val par: String,
        val eprouvePar: String,
    ) : Position

    /** La ressource est hors de portée ; [pourquoi] dit la raison. */
    data class HorsDePortee(
        val pourquoi: String,
    ) : Position {
        /**
         * This position has no axis of its own. It always reports Axe.COUT, so any grouping by
         * axis puts it there.
         */
        override val axe get() = Axe.COUT
    }
}
