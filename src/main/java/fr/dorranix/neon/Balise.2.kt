package fr.dorranix.neon

import android.util.Log

import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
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

@Composable
fun rememberBalise(nom: String, fabriquerRythme: () -> MesureDuRythme, vararg sens: Any): Balise {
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
    val opaciteTirets = 1f
    val opaciteBande = 0.22f
    val opaciteArete = 0.68f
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
    val opacite = 1f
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
