package fr.dorranix.neon

import android.util.Log
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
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
        val duree = if (cible == 1f) MONTEE_S else DESCENTE_S
        val pas = dt / duree
        // Moves linearly toward the target at dt/duree per step and is clamped to 0..1; at 60 fps
        // a full rise takes about 42 steps of 0.024 (0.7 s).
        avancement = (avancement + if (cible == 1f) pas else -pas).coerceIn(0f, 1f)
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

@Composable
fun rememberBalise(nom: String, fabriquerRythme: () -> MesureDuRythme, vararg sens: Any?): Balise {
    val balise = remember { Balise(fabriquerRythme()) }
    val premier = remember { booleanArrayOf(true) }
    // The list compares by content, unlike the vararg array, so the effect restarts only when a
    // value in sens changes.
    LaunchedEffect(sens.toList()) {
        // The first run happens at composition, not at a change, so it is skipped. The flag lives
        // in a remembered array, so it survives recomposition.
        if (premier[0]) { premier[0] = false; return@LaunchedEffect }
        balise.transition()
        val ms = balise.intervalleMs()
        val dernier = if (ms > 0) " · +${ms} ms" else " · premier écart inconnu"
        journaliser("$nom · commutation ${balise.transitions}$dernier · i=${"%.2f".format(balise.intensite.floatValue)}")
    }

    LaunchedEffect(balise.vive) {
        if (!balise.doitTourner()) return@LaunchedEffect
        val debut = System.nanoTime()
        // Waiting one frame gives a frame-clock baseline, so every delta is measured between two
        // frame times.
        var dernier = withFrameNanos { it }
        try {
            while (balise.doitTourner()) withFrameNanos { t ->
                balise.avancer((t - dernier) / 1e9f)
                dernier = t
            }
        } finally {
            // This also runs on cancellation, when vive changes or the composable leaves. A balise
            // that should still run was interrupted.
            val pourquoi = if (balise.doitTourner()) "interrompu" else "clos"
            journaliser("$nom · épisode $pourquoi · ${balise.transitions} commutation(s) · " +
                "pointe ${"%.2f".format(balise.pointe)} · ${(System.nanoTime() - debut) / 1_000_000} ms")
            balise.clore()
        }
    }
    return balise
}

const val ETIQUETTE_DES_COMMUTATIONS = "commutations"

/** Trace un événement de commutation dans le journal Android. */
private fun journaliser(quoi: String) {
    Log.i(ETIQUETTE_DES_COMMUTATIONS, quoi)
}

/**
 * Dessine par-dessus le contenu, dans la forme donnée, le chariot de la balise
 * (une bande oblique en dégradé suivie de son arête) et un contour pointillé qui défile.
 */
fun Modifier.sousBalise(
    balise: Balise,
    palette: Palette,
    forme: CutCornerShape,
    epaisseur: Dp = 1.5.dp,
): Modifier = drawWithCache {
    val contour = Path().apply { addOutline(forme.createOutline(size, layoutDirection, this@drawWithCache)) }
    val tirets = floatArrayOf(Balise.TIRET.toPx(), Balise.CREUX.toPx())
    val cran = Balise.CRAN.dp.toPx()
    val lueur = if (palette.nuit) Color.White else palette.corpsTexte
    val opaciteTirets = if (palette.nuit) Balise.CONTOUR_NUIT else Balise.CONTOUR_JOUR
    val opaciteBande = if (palette.nuit) Balise.TRAINE_NUIT else Balise.TRAINE_JOUR
    val opaciteArete = if (palette.nuit) Balise.FRONT_NUIT else Balise.FRONT_JOUR
    val devers = Balise.DEVERS.toPx()
    val traine = Balise.TRAINE.toPx()
    onDrawWithContent {
        drawContent()
        val presence = balise.presence.floatValue
        if (presence <= 0f) return@onDrawWithContent
        // Clipping keeps the band inside the cut corners, while the dashed outline is drawn
        // afterwards without the clip.
        clipPath(contour) {
            val hauteur = size.height
            val front = frontDuChariot(balise.phaseChariot.floatValue, size.width, traine)
            // The gradient starts at the foot of the perpendicular from the edge's top onto the
            // trailing side, so it stays perpendicular to both slanted sides. With devers 0 it
            // starts at (front - traine, 0) and runs horizontally.
            val diagonale2 = devers * devers + hauteur * hauteur
            val bande = Path().apply {
                moveTo(front, 0f)
                val pied = front + devers
                lineTo(pied, hauteur)
                lineTo(pied - traine, hauteur)
                lineTo(front - traine, 0f)
                close()
            }
            val pied = front + devers
            // Le dégradé part de la queue, perpendiculairement à l'arête oblique.
            val degrade = Brush.linearGradient(
                0f to lueur.copy(alpha = 0f),
                1f to lueur.copy(alpha = opaciteBande * presence * presence),
                start = Offset(
                    front - traine * hauteur * hauteur / diagonale2,
                    traine * devers * hauteur / diagonale2,
                ),
                end = Offset(front, 0f),
            )
            drawPath(bande, degrade)
            drawLine(
                color = lueur.copy(alpha = opaciteArete * presence * presence),
                start = Offset(front, 0f),
                end = Offset(pied, hauteur),
                strokeWidth = 2.dp.toPx(),
            )
        }
        drawPath(
            contour,
            color = palette.instable.copy(alpha = opaciteTirets * presence),
            style = Stroke(
                width = epaisseur.toPx(),
                pathEffect = PathEffect.dashPathEffect(tirets, -balise.phaseTirets.floatValue * cran),
            ),
        )
    }
}

/**
 * Trace sous l'élément une ligne pointillée qui défile tant que la balise est présente.
 * Une largeur nulle reprend la largeur de l'élément.
 */
fun Modifier.regleDeBalise(
    balise: Balise,
    palette: Palette,
    largeur: Dp = 0.dp,
    sousLaLigne: Dp = 3.dp,
): Modifier = drawWithCache {
    val longueur = if (largeur == 0.dp) size.width else largeur.toPx()
    val tirets = floatArrayOf(4.dp.toPx(), 4.dp.toPx())
    // The shift equals one dash plus one gap (4 + 4 dp), so each whole unit of phaseTirets leaves
    // the pattern looking the same.
    val cran = 8.dp.toPx()
    val opacite = if (palette.nuit) Balise.CONTOUR_NUIT else Balise.CONTOUR_JOUR
    val y = size.height + sousLaLigne.toPx()
    onDrawBehind {
        val presence = balise.presence.floatValue
        if (presence <= 0f) return@onDrawBehind
        drawLine(
            color = palette.instable.copy(alpha = opacite * presence),
            start = Offset(0f, y),
            end = Offset(longueur, y),
            strokeWidth = 1.5.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(tirets, -balise.phaseTirets.floatValue * cran),
        )
    }
}

/** Abscisse du front du chariot : la phase 0..1 le mène de -traine à largeur + traine. */
fun frontDuChariot(phase: Float, largeur: Float, traine: Float): Float =
    phase * (largeur + 2f * traine) - traine
