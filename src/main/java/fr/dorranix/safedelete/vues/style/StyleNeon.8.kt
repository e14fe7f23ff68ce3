package fr.dorranix.safedelete.vues.style

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.dorranix.ecrans.Sens
import fr.dorranix.ecrans.Style
import fr.dorranix.neon.Palette
import fr.dorranix.neon.PoigneeDeFilament
import fr.dorranix.neon.attenue
import fr.dorranix.neon.fondDAtelier

/**
 * Le style néon : les décorations des écrans, dessinées à partir d'une [Palette].
 *
 * @param palette la [Palette] de couleurs utilisée pour les menus et les écrans.
 */
class StyleNeon internal constructor(private val palette: Palette) : Style {
    companion object {
        /** La forme des fenêtres : coins biseautés de 20 dp. */
        val FORME_DE_FENETRE = CutCornerShape(20.dp)

        /** Le VisualTransformation vide, exporté. */
        val VisualTransformationVide = Fabrique.VisualTransformationVide
    }

    @Composable
    override fun RetourEnHaut(faire: () -> Unit) {
        val fond = palette.navFond
        val texte = palette.navTexte
        // The halo reaches 0.85 of the smaller side, so a 40 dp button gets a 34 dp radius that
        // spills past its edges. The brush and the circle share that radius, so the fade ends
        // exactly at the rim.
        SmallFloatingActionButton(
                onClick = faire,
                modifier =
                        Modifier.drawBehind {
                                    // Halo radial de la couleur du texte, dessiné derrière le bouton.
                                    drawCircle(
                                            brush =
                                                    Brush.radialGradient(
                                                            listOf(
                                                                    palette.navTexte.copy(alpha = 0.35f),
                                                                    Color.Transparent
                                                            ),
                                                            center = center,
                                                            radius = size.minDimension * 0.85f
                                                    ),
                                            radius = size.minDimension * 0.85f
                                    )
                                }
                                .shadow(
                                        14.dp,
                                        FloatingActionButtonDefaults.smallShape,
                                        ambientColor = palette.navTexte,
                                        spotColor = palette.navTexte
                                ),
                containerColor = fond,
                contentColor = texte,
        ) { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null) }
    }

    @Composable
    override fun Filet() {
        // This 1 dp rule shades from navTexte at both ends to filament in the middle.
        Box(
                Modifier.fillMaxWidth()
                        .height(1.dp)
                        .background(
                                Brush.horizontalGradient(
                                        listOf(palette.navTexte, palette.filament, palette.navTexte)
                                )
                        )
        )
    }

    @Composable
    override fun CadreDeFenetre(sens: Sens, contenu: @Composable () -> Unit) {
        // Every sens other than ARRET gets the affirmatif tint.
        val teinte = if (sens == Sens.ARRET) palette.arret else palette.affirmatif
        val forme = FORME_DE_FENETRE
        // The clip comes before fondDAtelier so the background stays inside the bevelled corners.
        // The border uses the same shape, so the outline follows the bevel.
        val modifier =
                fondDAtelier(Modifier.fillMaxWidth().clip(forme), palette)
                        .border(1.5.dp, teinte.attenue(0.55f), forme)
        // Padding comes after the border, so the content sits 18 dp inside the outline rather than
        // pushing it outward.
        Column(
                modifier = modifier.padding(horizontal = 18.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
        ) { contenu() }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun CadreDeFeuille(fermer: () -> Unit, contenu: @Composable () -> Unit) {
        // The sheet opens straight to full height and skips the half-open state, so a swipe down
        // goes directly to dismissal and calls fermer.
        val etat = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
                onDismissRequest = fermer,
                sheetState = etat,
                shape = CutCornerShape(topStart = 22.dp, topEnd = 22.dp),
                containerColor = palette.corpsFond,
                scrimColor = palette.voile,
                // La poignée par défaut est remplacée par PoigneeDeFilament dans le contenu.
                dragHandle = null,
        ) {
            // The Box spreads the workshop background across the whole sheet, behind the padded
            // column.
            Box(fondDAtelier(Modifier.fillMaxWidth(), palette)) {
                Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 32.dp)) {
                    // Since dragHandle is null, this handle is drawn first so it stays above the
                    // content.
                    PoigneeDeFilament(palette)
                    contenu()
                }
            }
        }
    }
}
