package fr.dorranix.safedelete.vues.commun.balise

import android.util.Log
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
        val duree = if (cible == 1f) MONTEE_S else DESCENTE_S
        // A full rise takes 0.7 s of summed dt and a full fall takes 1.1 s. The clamp keeps a
        // large dt from overshooting.
        avancement = (avancement + if (cible == 1f) dt / duree else -dt / duree).coerceIn(0f, 1f)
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
  val premier = remember { booleanArrayOf(true) }

  // Arrays compare by identity, so the content list is the key: only a change in the values
  // restarts this effect.
  LaunchedEffect(sens.toList()) {
    // Le premier lancement, à la composition initiale, ne compte pas.
    if (premier[0]) {
      premier[0] = false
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

    val lueur = if (palette.nuit) Color.White else palette.corpsTexte
    // Mêmes intensités de jour comme de nuit.
    val intensContour = if (palette.nuit) Balise.CONTOUR_NUIT else Balise.CONTOUR_JOUR
    val intensChariot = if (palette.nuit) Balise.TRAINE_NUIT else Balise.TRAINE_JOUR
    val intensCentre = if (palette.nuit) Balise.FRONT_NUIT else Balise.FRONT_JOUR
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
        val course = l + 2f * traine
        // Phase 0 puts the leading edge at -traine, with the band fully off the left; phase 1 puts
        // it at l + traine. Example: l = 300, traine = 40 gives course = 380, and phase 0.5 gives
        // front = 150.
        val front = phase * course - traine
        val numerateur = h * h
        val denominateur = numerateur + dever * dever
        val chemin = Path().apply {
          moveTo(front, 0f)
          lineTo(front + dever, h)
          lineTo(front + dever - traine, h)
          lineTo(front - traine, 0f)
          close()
        }
        drawPath(
          path = chemin,
          brush = Brush.linearGradient(
            0.00f to lueur.copy(alpha = 0f),
            1.00f to lueur.copy(alpha = intensChariot * presence * presence),
            start = Offset(front - traine * h * h / denominateur, dever * traine * h / denominateur),
            end = Offset(front, 0f),
          ),
        )
        drawLine(
          color = lueur.copy(alpha = intensCentre * presence * presence),
          start = Offset(front, 0f),
          end = Offset(front + dever, h),
          strokeWidth = 2.dp.toPx(),
        )
      } finally {
        // Restored before the contour stroke, so the outer half of the stroke is not clipped away.
        contexte.canvas.restore()
        contexte.size = tailleInitiale
      }

      drawPath(
        path = cheminDuContour,
        color = palette.instable.copy(alpha = intensContour * presence),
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
    val longueur = if (largeur == 0.dp) size.width else largeur.toPx()
    val tiret = floatArrayOf(4.dp.toPx(), 4.dp.toPx())
    val cran = 8.dp.toPx()
    // Même intensité de jour comme de nuit.
    val intensContour = if (palette.nuit) Balise.CONTOUR_NUIT else Balise.CONTOUR_JOUR
    // This lies below the bounds, so the rule is visible only if no parent clips.
    val y = size.height + sousLaLigne.toPx()
    onDrawBehind {
      val presence = balise.presence.floatValue
      if (presence <= 0f) return@onDrawBehind
      drawLine(
        color =
        palette.instable.copy(
          alpha = intensContour * presence,
        ),
        start = Offset(0f, y),
        end = Offset(longueur, y),
        strokeWidth = 1.5.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(tiret, phase = -balise.phaseTirets.floatValue * cran),
      )
    }
  }
