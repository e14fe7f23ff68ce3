package fr.dorranix.safedelete.vues.commun.balise

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import fr.dorranix.safedelete.vues.commun.rythme.Rythme

/**
 * État animé de la balise : intègre l'intensité du [Rythme] en une présence lissée
 * et fait avancer les phases des tirets et du chariot.
 */
class Balise internal constructor(private val rythme: Rythme) {
    // Progression brute ∈ [0, 1], avant lissage.
    private var avancement = 0f
    internal var pointe = 0f
        private set
    internal var transitions = 0
        private set

    /** Intensité courante fournie par le rythme. */
    internal val intensite = mutableFloatStateOf(0f)

    /** Présence lissée ∈ [0, 1]. */
    internal val presence = mutableFloatStateOf(0f)

    /** Phase des tirets ∈ [0, 1). */
    internal val phaseTirets = mutableFloatStateOf(0f)

    /** Phase du chariot ∈ [0, 1). */
    internal val phaseChariot = mutableFloatStateOf(0f)

    /** Indique si le rearmement est permis (lu depuis le rythme). */
    var rearmementPermis by mutableStateOf(true)
        private set
    internal var vive by mutableStateOf(false)
        private set
    /**
     * Rounds down to steps of 1/8, so presence 0.6 gives 4.8, then 4, then 0.5. Readers are only
     * notified when the step changes.
     */
    private val quantifie = derivedStateOf { (presence.floatValue * CRANS).toInt() / CRANS }

    /** Présence quantifiée en [CRANS] paliers. */
    val crans: Float get() = quantifie.value

    internal fun clore() {
        // Remet à zéro le compteur de transitions et la pointe d'intensité.
        transitions = 0
        pointe = 0f
    }

    internal fun doitTourner(): Boolean = vive || avancement > 0f

    internal fun intervalleMs(): Long = rythme.intervalleMs()

    /**
     * Signale une transition au rythme et réveille la balise.
     */
    internal fun transition() {
        rythme.transition()
        transitions++
        vive = true
    }

    /**
     * Avance la simulation de [dt] secondes.
     */
    internal fun avancer(dt: Float) {
        val intensite = rythme.intensite()
        this.intensite.floatValue = intensite
        // Holds the peak intensity seen since the last clore.
        if (intensite > pointe) pointe = intensite
        // Monte vers 1 tant que l'intensité est positive, redescend vers 0 sinon.
        val cible = if (intensite > 0f) 1f else 0f
        val duree = if (cible > avancement) MONTEE_S else DESCENTE_S
        // A full rise takes 0.7 s of summed dt and a full fall takes 1.1 s. The clamp keeps a
        // large dt from overshooting.
        avancement = (avancement + if (cible > avancement) dt / duree else -dt / duree).coerceIn(0f, 1f)
        // Smoothstep, 3a² − 2a³: it keeps the ends at 0 and 1 and flattens the curve near both.
        // For example, 0.25 gives 0.156 and 0.5 stays 0.5.
        val fraction = avancement * avancement * (3f - 2f * avancement)
        presence.floatValue = fraction
        // Speed divided by CRAN gives cycles per second: 0.75 at intensity 0 and 3 at intensity 1,
        // scaled by presence.
        phaseTirets.floatValue = (
            phaseTirets.floatValue +
                fraction * dt * (VITESSE_MIN + VITESSE_ETENDUE * intensite) / CRAN
            ) % 1f
        // La période du chariot raccourcit quand l'intensité augmente.
        phaseChariot.floatValue = (
            phaseChariot.floatValue +
                fraction * dt * 1000f / (PERIODE_MAX_MS - PERIODE_ETENDUE_MS * intensite)
            ) % 1f
        rearmementPermis = rythme.rearmementPermis()
        // Reset only once the fall has ended and the rythme allows re-arming. Until then vive
        // stays true, so doitTourner keeps the ticks coming.
        if (intensite <= 0f && avancement <= 0f && rearmementPermis) {
            presence.floatValue = 0f
            phaseChariot.floatValue = 0f
            phaseTirets.floatValue = 0f
            vive = false
        }
    }

    companion object {
        val TIRET = 10.dp
        val CREUX = 6.dp
        val CRAN = 16f
        const val CRANS = 8f

        val TRAINE = 56.dp
        val DEVERS = 14.dp

        // Durées de montée et de descente, en secondes.
        const val MONTEE_S = 0.7f
        const val DESCENTE_S = 1.1f

        /** Front d'enveloppe du mode clair. */
        const val FRONT_JOUR = 0.68f
        /** Front d'enveloppe du mode nuit. */
        const val FRONT_NUIT = 0.68f
        /** Contour d'enveloppe du mode clair. */
        const val CONTOUR_JOUR = 1.00f
        /** Contour d'enveloppe du mode nuit. */
        const val CONTOUR_NUIT = 1.00f
        /** Traîne d'enveloppe du mode clair. */
        const val TRAINE_JOUR = 0.22f
        /** Traîne d'enveloppe du mode nuit. */
        const val TRAINE_NUIT = 0.22f
        // Période du chariot et vitesse des tirets, modulées par l'intensité.
        const val PERIODE_MAX_MS = 2600f
        const val PERIODE_ETENDUE_MS = 1700f
        const val VITESSE_MIN = 12f
        const val VITESSE_ETENDUE = 36f
    }
}
