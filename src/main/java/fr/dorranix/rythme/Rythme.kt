/*
 * Measures how fast transitions arrive and turns that into an intensity from 0 to 1. Each
 * transition call folds the instantaneous rate into a smoothed cadence and keeps a cruising
 * period. intensite lets that cadence decay once idle time exceeds a grace period, and agitation
 * and rearmementPermis read the result. Every method synchronizes on the instance, and time comes
 * from an injectable millisecond clock.
 */
package fr.dorranix.rythme

import kotlin.math.exp
import kotlin.math.max

class Rythme(
    private val maintenant: () -> Long = { System.nanoTime() / 1_000_000 },
) {

    companion object {
        const val SEUIL = 0.25f
        const val ETENDUE = 0.6f
        const val ATTAQUE_S = 1.2f
        const val RELACHEMENT_S = 1.2f
        const val GRACE = 1.5f
        const val GRACE_MAX_S = 3f
        const val OUBLI_S = 6f
        const val PLAFOND_INSTANTANE = 4f
        const val BOMBARDEMENT = 0.6f
        const val DELAI_DE_REARMEMENT_MS = 400L
    }

    private var cadence = 0f
    private var croisiere = 0f
    private var croisiereVueA = 0L
    private var dernierIntervalleMs = 0L
    private var derniere = 0L
    private var vierge = true

    @Synchronized
    fun transition() {
        val quand = maintenant()
        // The first transition only records its time, because a rate needs two.
        if (!vierge) {
            val periode = ecoulee(derniere, quand)
                .also { dernierIntervalleMs = it }
                .toFloat().div(1000f)
                .coerceIn(0.05f, 30f)
            val instantane = (1f / periode).coerceAtMost(PLAFOND_INSTANTANE)
            // Example: starting from cadence 0, a 0.5 s period gives an instantaneous rate of 2
            // and a factor 1-exp(-0.5/1.2) ≈ 0.34, so cadence becomes ≈ 0.68. With no idle time
            // that gives an intensity of (0.68-0.25)/0.6 ≈ 0.72, which is BOMBARDEMENT.
            cadence += (instantane - cadence) * (1f - exp(-periode / ATTAQUE_S))
            // The cruising period decays towards the latest period when transitions stop coming.
            croisiere = max(
                periode,
                croisiere * exp(-(ecoulee(croisiereVueA, quand).toFloat()/1000f) / OUBLI_S),
            )
            croisiereVueA = quand
        }
        vierge = false
        derniere = quand
    }

    @Synchronized
    fun intensite(): Float {
        if (vierge) return 0f
        // Idle time beyond a grace period proportional to the cruising period.
        val immobile = (ecoulee(derniere, maintenant()).toFloat() / 1000f -
            (croisiere * GRACE).coerceAtMost(GRACE_MAX_S)).coerceAtLeast(0f)
        val decayee = cadence * exp(-immobile / RELACHEMENT_S)
        // A decayed cadence at or below SEUIL gives 0 (CALME), and one of 0.85 or more gives 1.
        return ((decayee - SEUIL) / ETENDUE).coerceIn(0f, 1f)
    }

    @Synchronized
    fun intervalleMs(): Long = dernierIntervalleMs

    @Synchronized
    fun agitation(): Agitation {
        val i = intensite()
        return when {
            i <= 0f -> Agitation.CALME
            i < BOMBARDEMENT -> Agitation.VIF
            else -> Agitation.BOMBARDEMENT
        }
    }

    @Synchronized
    fun immobileDepuis(): Long =
        if (vierge) Long.MAX_VALUE else ecoulee(derniere, maintenant())

    @Synchronized
    fun rearmementPermis(): Boolean =
        intensite() <= 0f || immobileDepuis() >= DELAI_DE_REARMEMENT_MS


}

/**
 * Elapsed milliseconds: 0 if the clock went backwards, and Long.MAX_VALUE if the subtraction
 * overflows.
 */
internal fun ecoulee(depuis: Long, jusque: Long): Long {
    if (jusque < depuis) return 0L
    val ecart = jusque - depuis
    return if (ecart < 0) Long.MAX_VALUE else ecart
}
