package fr.dorranix.safedelete.vues.commun.balise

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
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.dorranix.safedelete.vues.commun.couleurs.Palette
import fr.dorranix.safedelete.vues.commun.rythme.Rythme

/**
 * # BALISE — contour au signal (tiret-creux) + chariot de scan, même géométrie
 *
 * Le contour suit l'outline de la [CutCornerShape] du conteneur ; le chariot est une
 * bande en pente qui le traverse, découpée par ce même contour. Les phases ne sont lues
 * qu'au dessin, et le chemin du contour est mis en cache par `drawWithCache`.
 *
 * Chaque changement des valeurs passées à [rememberBalise] compte une commutation ;
 * tant que la balise doit tourner, un `LaunchedEffect` l'avance d'une frame à l'autre
 * et journalise l'épisode sous l'étiquette [ETIQUETTE_DES_COMMUTATIONS].
 */

internal const val ETIQUETTE_DES_COMMUTATIONS = "commutations"

/** Journalise sous l'étiquette [ETIQUETTE_DES_COMMUTATIONS]. */
private fun journaliser(quoi: String) {

  Log.i(ETIQUETTE_DES_COMMUTATIONS, quoi)
}

/**
 * Bâtit une [Balise] de signal tiret-creux (chariot de traîne).
 *
 * @param nom reporté dans les journaux pour distinguer les balises.
 * @param sens valeurs dont chaque changement compte une commutation.
 */
@Composable
fun rememberBalise(
  nom: String,
  sens: Array<out Any?>,
): Balise {
  val balise = remember { Balise(Rythme()) }

  // A remembered one-slot array keeps the first-launch flag across recompositions without itself
  // causing one.
  val alEcoute = remember { booleanArrayOf(true) }

  // Arrays compare by identity, so the content list is the key: only a change in the values
  // restarts this effect.
  LaunchedEffect(sens.toList()) {
    // Le premier lancement, à la composition initiale, ne compte pas.
    if (alEcoute[0]) {
      alEcoute[0] = false
      return@LaunchedEffect
    }
    balise.transition()
    val ecart = balise.intervalleMs()
    val entreDeux =
      if (ecart > 0) {
        " · +$ecart ms"
      } else {
        " · premier écart inconnu"
      }
    val i = "%.2f".format(balise.intensite.floatValue)
    val t = balise.transitions
    journaliser("$nom · commutation $t$entreDeux · i=$i")
  }

  LaunchedEffect(balise.vive) {
    if (!balise.doitTourner()) return@LaunchedEffect
    val debut = System.nanoTime()
    // The first frame only sets the reference, so every dt is measured between two frame
    // timestamps.
    var dernier = withFrameNanos { it }
    try {
      while (balise.doitTourner()) {
        withFrameNanos { aMaintenant ->
          val dt = (aMaintenant - dernier) / 1e9f
          balise.avancer(dt)
          dernier = aMaintenant
        }
      }
    } finally {
      // The finally block also runs on cancellation, when vive changes or the composable leaves;
      // "interrompu" means it stopped while still due to turn.
      val etat = if (!balise.doitTourner()) "clos" else "interrompu"
      val pointe = "%.2f".format(balise.pointe)
      journaliser(
        "$nom · épisode $etat · ${balise.transitions} commutation(s) · " +
          "pointe $pointe · ${(System.nanoTime() - debut) / 1_000_000} ms",
      )
      // Closed after logging, so the log reports the state of the episode being ended.
      balise.clore()
    }
  }
  return balise
}

/**
 * Pose la balise sur le conteneur qui porte ce modifier, mis en forme par [forme] :
 * le chariot est dessiné dans le contour, puis le contour en tirets par-dessus.
 *
 * - `epaisseur` = l'épaisseur du trait du contour.
 */
fun Modifier.sousBalise(
  balise: Balise,
  palette: Palette,
  forme: CutCornerShape,
  epaisseur: Dp = 1.5.dp,
): Modifier =
  this.drawWithCache {
    val cheminDuContour = Path().also { it.addOutline(forme.createOutline(size, layoutDirection, this)) }

    val tiret = floatArrayOf(Balise.TIRET.toPx(), Balise.CREUX.toPx())

    val cran = Balise.CRAN.dp.toPx()

    val triale = if (palette.nuit) Color.White else palette.corpsTexte
    // Mêmes intensités de jour comme de nuit.
    val intensContour = if (palette.nuit) 1f else 1f
    val intensChariot = if (palette.nuit) 0.22f else 0.22f
    val intensCentre = if (palette.nuit) 0.68f else 0.68f
    val dever = Balise.DEVERS.toPx()
    val traine = Balise.TRAINE.toPx()

    onDrawWithContent {
      drawContent()
      val presence = balise.presence.floatValue
      if (presence <= 0f) return@onDrawWithContent

      val phase = balise.phaseChariot.floatValue

      val contexte = this.drawContext
      val tailleInitiale = contexte.size
      contexte.canvas.save()
      try {
        contexte.transform.clipPath(cheminDuContour, ClipOp.Intersect)
        val l = size.width
        val h = size.height
        val toutch = l + 2f * traine
        // Phase 0 puts the leading edge at -traine, with the band fully off the left; phase 1 puts
        // it at l + traine. Example: l = 300, traine = 40 gives toutch = 380, and phase 0.5 gives
        // y = 150.
        val y = phase * toutch - traine
        val numerateur = h * h
        val denominateur = numerateur + dever * dever
        val chemin = Path().apply {
          moveTo(y, 0f)
          lineTo(y + dever, h)
          lineTo(y + dever - traine, h)
          lineTo(y - traine, 0f)
          close()
        }
        drawPath(
          path = chemin,
          brush = Brush.linearGradient(
            0.00f to triale.copy(alpha = 0f),
            1.00f to triale.copy(alpha = intensChariot * presence * presence),
            start = Offset(y - traine * h * h / denominateur, dever * traine * h / denominateur),
            end = Offset(y, 0f),
          ),
        )
        drawLine(
          color = triale.copy(alpha = intensCentre * presence * presence),
          start = Offset(y, 0f),
          end = Offset(y + dever, h),
          strokeWidth = 2.dp.toPx(),
        )
      } finally {
        // Restored before the contour stroke, so the outer half of the stroke is not clipped away.
        contexte.canvas.restore()
        contexte.size = tailleInitiale
      }

      val strob = palette.instable.copy(alpha = intensContour * presence)
      drawPath(
        path = cheminDuContour,
        color = strob,
        style = Stroke(
          width = epaisseur.toPx(),
          pathEffect = PathEffect.dashPathEffect(tiret, phase = -balise.phaseTirets.floatValue * cran),
        ),
      )
    }
  }

/**
 * Trace une règle en tirets sous le conteneur, à [sousLaLigne] sous son bas ; une
 * [largeur] nulle prend toute la largeur du conteneur.
 */
fun Modifier.regleDeBalise(
  balise: Balise,
  palette: Palette,
  largeur: Dp = 0.dp,
  sousLaLigne: Dp = 3.dp,
): Modifier =
  this.drawWithCache {
    val ep = if (largeur == 0.dp) size.width else largeur.toPx()
    val tiret = floatArrayOf(4.dp.toPx(), 4.dp.toPx())
    val cran = 8.dp.toPx()
    // Même intensité de jour comme de nuit.
    val intensContour = if (palette.nuit) 1f else 1f
    // This lies below the bounds, so the rule is visible only if no parent clips.
    val y = size.height + sousLaLigne.toPx()
    val triale = ep
    onDrawBehind {
      val presence = balise.presence.floatValue
      if (presence <= 0f) return@onDrawBehind
      drawLine(
        color =
        palette.instable.copy(
          alpha = intensContour * presence,
        ),
        start = Offset(0f, y),
        end = Offset(triale, y),
        strokeWidth = 1.5.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(tiret, phase = -balise.phaseTirets.floatValue * cran),
      )
    }
  }
