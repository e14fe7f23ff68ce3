package fr.dorranix.neon

import androidx.compose.runtime.FloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * L'état commun des rubans lumineux : l'intensité lue sur le rythme, la *présence lissée*
 * du ruban et les *phases de défilement* des tirets et du chariot, avancées pas à pas par
 * [avancer].
 */
class Balise(private val rythme: MesureDuRythme) {

    private var avancement = 0f
    internal var pointe = 0f
        private set
    internal var transitions = 0
        private set

    /** true dès une transition, jusqu'à ce que la présence soit retombée à zéro. */
    internal var vive by mutableStateOf(false)
        private set

    /** L'intensité courante du rythme, republiée à chaque pas. */
    internal val intensite = mutableFloatStateOf(0f)

    private val presenceMutable = mutableFloatStateOf(0f)

    /**
     * La présence lissée [0,1] du ruban, en forme de S. La montée ([MONTEE_S]) est plus
     * rapide que le repli ([DESCENTE_S]).
     */
    val presence: FloatState = presenceMutable

    /** Phase de défilement des tirets (0..1, boucle). */
    internal val phaseTirets = mutableFloatStateOf(0f)

    /** Phase du chariot (0..1, boucle) ; sa période raccourcit quand l'intensité monte. */
    internal val phaseChariot = mutableFloatStateOf(0f)

    /** Recopié du rythme à chaque transition et à chaque pas. */
    var rearmementPermis: Boolean by mutableStateOf(true)
        private set

    // La présence arrondie vers le bas au cran : `derivedStateOf` ne publie un changement
    // que lorsque la présence passe d'un cran à l'autre.
    private val quantifie: State<Float> = derivedStateOf { (presence.floatValue * CRANS).toInt() / CRANS }

    /** La présence lissée, au quantum. */
    val crans: Float get() = quantifie.value

    /**
     * Resets only the counters; presence and phases are left as they are.
     */
    internal fun clore() {
        transitions = 0
        pointe = 0f
    }

    /**
     * Keeps stepping after activity ends, until the fade-out has finished.
     */
    internal fun doitTourner() = vive || avancement > 0f

    /** Intervalle fourni par le rythme, en ms. */
    internal fun intervalleMs() = rythme.intervalleMs()

    internal fun transition() {
        rythme.transition()
        transitions += 1
        vive = true
        rearmementPermis = rythme.rearmementPermis()
    }

    /** Avance de [dt] secondes : intensité, présence lissée et phases de défilement. */
    internal fun avancer(dt: Float) {
        val i = rythme.intensite()
        intensite.floatValue = i
        // Peak intensity since the last clore.
        if (i > pointe) pointe = i

        val actif = i > 0f
        val cible = if (actif) 1f else 0f
        // Montée rapide, repli plus lent.
        val duree = if (cible > avancement) MONTEE_S else DESCENTE_S
        val pas = dt / duree
        // Moves linearly toward the target at dt/duree per step and is clamped to 0..1; at 60 fps
        // a full rise takes about 42 steps of 0.024 (0.7 s).
        avancement = (avancement + if (cible > avancement) pas else -pas).coerceIn(0f, 1f)
        // S d'Hermite : départ et arrivée en douceur.
        val p = avancement * avancement * (3f - 2f * avancement)
        presenceMutable.floatValue = p

        // Les tirets défilent de VITESSE_MIN à VITESSE_MIN + VITESSE_ETENDUE dp/s selon l'intensité ;
        // la période du chariot passe de PERIODE_MAX_MS à PERIODE_MAX_MS - PERIODE_ETENDUE_MS.
        // Les deux sont pondérés par la présence.
        phaseTirets.floatValue = (phaseTirets.floatValue + dt * p * (VITESSE_MIN + VITESSE_ETENDUE * i) / CRAN) % 1f
        phaseChariot.floatValue =
            (phaseChariot.floatValue + dt * p * 1000f / (PERIODE_MAX_MS - PERIODE_ETENDUE_MS * i)) % 1f

        rearmementPermis = rythme.rearmementPermis()
        // Only once fully faded are the phases reset, so the next rise starts from zero and
        // doitTourner turns false.
        if (!actif && avancement <= 0f) {
            presenceMutable.floatValue = 0f
            phaseChariot.floatValue = 0f
            phaseTirets.floatValue = 0f
            vive = false
        }
    }

    companion object {
        const val FRONT_JOUR = 0.68f
        const val FRONT_NUIT = 0.68f

        const val TRAINE_JOUR = 0.22f
        const val TRAINE_NUIT = 0.22f

        const val CONTOUR_JOUR = 1.0f
        const val CONTOUR_NUIT = 1.0f

        /** Longueur d'un tiret et d'un creux. */
        val TIRET: Dp = 10.dp
        val CREUX: Dp = 6.dp

        /** Longueur d'un motif tiret + creux, en dp : une phase de tirets complète. */
        val CRAN: Float = 16f

        /** Nombre de crans de quantification de la présence. */
        const val CRANS = 8f

        /** Vitesse des tirets à intensité nulle, en dp/s… */
        const val VITESSE_MIN = 12f

        /** … plus cette vitesse-là à intensité 1. */
        const val VITESSE_ETENDUE = 36f

        /** Période du chariot, en ms : 2,6 s à intensité nulle, 0,9 s à intensité 1. */
        const val PERIODE_MAX_MS = 2600f
        const val PERIODE_ETENDUE_MS = 1700f

        val TRAINE: Dp = 56.dp

        val DEVERS: Dp = 14.dp

        /** Durées de montée et de repli de la présence, en secondes. */
        const val MONTEE_S = 0.7f
        const val DESCENTE_S = 1.1f
    }
}
