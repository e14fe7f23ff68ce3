package fr.dorranix.safedelete.vues.commun.rythme

import kotlin.math.exp

/**
 * Tracks the rhythm of successive crossings and derives an intensity from it.
 *
 * [maintenant] supplies the current time in milliseconds.
 */
class Rythme(private val maintenant: () -> Long = { System.nanoTime() / 1_000_000 }) {

    // Stays true until the first crossing, which only stores its time and adds no interval.
    private var vierge = true
    private var derniere = 0L
    private var cadence = 0f
    private val derniersIntervalles = ArrayDeque<Float>()

    /** Records one crossing and updates the smoothed cadence. */
    fun transition() {
        val maintenant = maintenant()
        if (!vierge) {
            // The interval in seconds is clamped to 0.05..30, so two crossings at the same instant
            // do not divide by zero. The rate 1/periode is then at most 20 before the cap of 4.
            val periode = ((maintenant - derniere) / 1000f).coerceIn(0.05f, 30f)
            val instantane = (1f / periode).coerceAtMost(PLAFOND_INSTANTANE)
            // Smoothing is weighted by the elapsed time. A 0.5 s interval gives a rate of 2 and a
            // weight of 1 − e^(−0.5/1.2) ≈ 0.34, which moves the cadence from 0 to about 0.68.
            cadence += (instantane - cadence) * (1f - exp(-periode / RELACHEMENT_S))
            derniersIntervalles.addLast(periode)
            while (derniersIntervalles.size > INTERVALLES_RETENUS) derniersIntervalles.removeFirst()
        }
        vierge = false
        derniere = maintenant
    }

    /** Intensity in 0..1; zero before the first crossing, decaying once the pause exceeds the grace. */
    fun intensite(): Float {
        if (vierge) return 0f
        val maintenant = maintenant()
        val immobile = ((maintenant - derniere) / 1000f).coerceAtLeast(0f)
        // The grace is at most 3 s. With a longest interval of 1 s it is 1.5 s, so a 2 s pause
        // scales the cadence by e^(−0.5/1.2) ≈ 0.66.
        val avecGrace = (immobile - (croisiere() * GRACE).coerceAtMost(GRACE_MAX_S)).coerceAtLeast(0f)
        val brute = cadence * exp(-avecGrace / ATTAQUE_S)
        // A cadence of 0.25 maps to 0 and 0.85 maps to 1.
        return ((brute - SEUIL) / ETENDUE).coerceIn(0f, 1f)
    }

    /** Last crossing interval, in ms; zero before the second crossing. */
    fun intervalleMs(): Long = ((derniersIntervalles.lastOrNull() ?: 0f) * 1000).toLong()

    private fun croisiere(): Float = derniersIntervalles.maxOrNull() ?: 0f

    fun agitation(): Agitation {
        val intensite = intensite()
        return when {
            intensite <= 0f -> Agitation.CALME
            // The same 0.6 serves as the intensity cut-off here, so BOMBARDEMENT needs a cadence
            // of at least 0.61.
            intensite < BOMBARDEMENT -> Agitation.VIF
            else -> Agitation.BOMBARDEMENT
        }
    }

    /** Milliseconds since the last crossing; [Long.MAX_VALUE] before the first one. */
    fun immobileDepuis(): Long = if (vierge) Long.MAX_VALUE else maintenant() - derniere

    /** Re-arming is allowed at zero intensity, or after a pause of at least [DELAI_DE_REARMEMENT_MS]. */
    fun rearmementPermis(): Boolean = intensite() <= 0f || immobileDepuis() >= DELAI_DE_REARMEMENT_MS

    companion object {
        /** Relaxation time of the cadence, in seconds. */
        const val RELACHEMENT_S = 1.2f
        /** Decay time of the intensity once the grace is over, in seconds. */
        const val ATTAQUE_S = 1.2f
        /** Multiple of the longest recent interval allowed to pass before the cadence decays. */
        const val GRACE = 1.5f
        const val GRACE_MAX_S = 3.0f
        /** Cadence threshold below which the intensity is zero. */
        const val SEUIL = 0.25f
        const val BOMBARDEMENT = 0.6f
        /** Ceiling on the instantaneous crossing rate. */
        const val PLAFOND_INSTANTANE = 4f
        /** Pause after the last crossing from which re-arming is allowed whatever the intensity. */
        const val DELAI_DE_REARMEMENT_MS = 400L
        const val ETENDUE = 0.6f
        /** Number of recent intervals kept. */
        const val INTERVALLES_RETENUS = 4
    }
}
