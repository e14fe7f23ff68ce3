package fr.dorranix.safedelete.vues.style

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.dorranix.ecrans.Style
import fr.dorranix.neon.Palette
import fr.dorranix.neon.Types
import fr.dorranix.neon.fondDAtelier
import fr.dorranix.neon.rememberBalise
import fr.dorranix.neon.regleDeBalise
import kotlin.ranges.IntRange

/**
 * Implémentation du style Neon : tout repose sur la [Palette] et les [Types].
 */
class StyleNeon(
    internal val p: Palette,
    /** Sans aperçu visible, le fond d'atelier ([fondDAtelier]) est plus intense. */
    private val apercuVisible: Boolean,
    private val fabriquerRythme: () -> MesureParRythme,
) : Style {

    @Composable
    override fun Etendue(
        modifier: Modifier,
        etendu: Boolean,
        proportion: Float,
        contenu: @Composable () -> Unit,
    ) {
        // Expanding takes 80 ms and collapsing takes 800 ms, so the tab appears almost at once and
        // fades out slowly.
        val etendue by animateFloatAsState(
            targetValue = if (etendu) 1f else 0f,
            animationSpec = tween(durationMillis = if (etendu) 80 else 800),
            label = "jauge",
        )
        // The 1.4 factor is only applied when no preview is visible.
        val fond = fondDAtelier(modifier, p, if (!apercuVisible) 1.4f else 1f).drawBehind {
            // When fully collapsed there is nothing to draw, since the alpha would be zero.
            if (etendue == 0f) return@drawBehind
            val onglet = 48.dp.toPx()
            // Onglet vertical le long du bord droit, placé selon la proportion
            val amplitude = size.height - onglet
            // The tab's alpha follows the animation, up to 0.55. The tab is 2 dp wide and sits 1
            // dp inside the right edge. Its top moves over height minus tab length. For example,
            // with a 400 px height and a 144 px tab, a proportion of 0.5 puts the top at 128 px.
            drawRoundRect(
                color = (if (p.nuit) p.navTexte else p.navBouton)
                    .copy(alpha = etendue * 0.55f),
                topLeft = Offset(size.width - 3.dp.toPx(), amplitude * proportion),
                size = Size(2.dp.toPx(), onglet),
                cornerRadius = CornerRadius(1.dp.toPx()),
            )
        }
        Box(fond) { contenu() }
    }

    @Composable
    override fun Chiffre(texte: String) {
        val balise = rememberBalise("chiffre", fabriquerRythme, texte)
        // balise.crans moves the halo colour from the theme primary towards p.instable.
        val teinte = lerp(MaterialTheme.colorScheme.primary, p.instable, balise.crans)
        // Shadow takes its blur radius in pixels, so the 6 dp value is converted with the current
        // density.
        val halo = with(LocalDensity.current) { 6.dp.toPx() }
        Text(
            text = texte,
            modifier = Modifier
                .padding(start = 16.dp, top = 12.dp, end = 16.dp)
                .regleDeBalise(balise, p, 64.dp),
            color = p.corpsTexte,
            style = Types.chiffreDeVue.copy(
                shadow = Shadow(
                    color = teinte.copy(alpha = 0.55f), offset = Offset.Zero, blurRadius = halo,
                ),
            ),
        )
    }

    /**
     * The range bounds become min and max lines. For example, 1..3 reserves one line and
     * ellipsizes anything past three. Text rejects bounds below 1 or a first bound greater than
     * the last.
     */
    @Composable
    override fun Entete(texte: String, lignes: IntRange) = Text(
        text = texte,
        modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 2.dp),
        color = p.corpsTexte,
        style = Types.corps,
        minLines = lignes.first,
        maxLines = lignes.last,
        overflow = TextOverflow.Ellipsis,
    )

    @Composable
    override fun Avertissement(texte: String) = Text(
        text = texte,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp),
        color = p.corpsTexte,
        style = Types.corps,
        minLines = 1,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )

    @Composable
    override fun EtiquetteDeGroupe(texte: String) = Text(
        text = texte,
        modifier = Modifier.padding(start = 16.dp, top = 10.dp, bottom = 6.dp),
        color = p.corpsDiscret,
        style = Types.etiquette,
    )
}
