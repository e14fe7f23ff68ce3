package fr.dorranix.neon

/**
 * Mesure du rythme : intensité, intervalle entre deux battements, réarmement et transition.
 */
interface MesureDuRythme {
    fun transition()

    /** intervalle en millisecondes entre deux battements. */
    fun intervalleMs(): Long

    fun intensite(): Float

    fun rearmementPermis(): Boolean
}
