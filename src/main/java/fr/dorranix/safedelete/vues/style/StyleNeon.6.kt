package fr.dorranix.safedelete.vues.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.dorranix.ecrans.Style
import fr.dorranix.neon.Palette
import fr.dorranix.neon.Types

class StyleNeon(
    val p: Palette,
) : Style {

    companion object {
        val HAUT_DE_TOUCHE: Dp
        val HAUTEUR_DE_TOUCHE: Dp
        val FORME_DE_FENETRE: CutCornerShape
        val VisualTransformationVide: VisualTransformation
    }

    // Case à cocher dessinée comme une plaque à coins coupés : fond,
    // voile et plaque intérieure quand elle est cochée, puis bord de contour.
    @Composable
    override fun Coche(
        coche: Boolean,
        modifier: Modifier,
    ) {
        Box(
            modifier =
                modifier
                    // Annonce l'état coché ou non aux services d'accessibilité.
                    .semantics(mergeDescendants = false) {
                        stateDescription = if (coche) "sélectionné" else "non sélectionné"
                    }.drawBehind {
                        val traitPx = 1.dp.toPx()
                        val coinPx = 6.dp.toPx()
                        // One colour for the veil, the inner plate and the border: the nav text
                        // colour at night, the nav button colour by day.
                        val l = if (p.nuit) p.navTexte else p.navBouton
                        // Fond de la plaque (toujours présent, coché ou non).
                        drawPath(
                            path = plaque(coinPx, this, 0f),
                            color = p.corpsFond,
                            alpha = 0.85f,
                        )
                        // Coché : voile de la couleur du bord, puis plaque
                        // intérieure pleine en retrait de 4 traits.
                        if (coche) {
                            // The veil covers the same full plate as the base, drawn at 0.25 over
                            // the 0.85 base.
                            drawPath(
                                path = plaque(coinPx, this, 0f),
                                color = l,
                                alpha = 0.25f,
                            )
                            // The inner plate is inset by 4 strokes, e.g. 8 px at 2 px per dp, but
                            // `plaque` measures the cut from the inset edge, so it keeps the same
                            // 6 dp cut as the outer plate.
                            drawPath(
                                path = plaque(coinPx, this, 4 * traitPx),
                                color = l,
                            )
                        }
                        // Bord de contour.
                        drawPath(
                            path = plaque(coinPx, this, 0f),
                            color = l,
                            style =
                                Stroke(
                                    width = traitPx * 1.5f,
                                ),
                        )
                    },
        )
    }

    // Tracé de la plaque à coins coupés en haut-gauche et en bas-droite,
    // en retrait de `marge` par rapport aux bords de la zone dessinée.
    private fun plaque(
        coin: Float,
        scope: androidx.compose.ui.graphics.drawscope.DrawScope,
        marge: Float,
    ): Path =
        Path().apply {
            // With a 48×48 area, a cut of 12 and no margin, the points are (12,0), (48,0),
            // (48,36), (36,48), (0,48), (0,12). Width and height must exceed twice the margin plus
            // the cut, or the edges cross.
            moveTo(marge + coin, marge)
            lineTo(scope.size.width - marge, marge)
            lineTo(scope.size.width - marge, scope.size.height - marge - coin)
            lineTo(scope.size.width - marge - coin, scope.size.height - marge)
            lineTo(marge, scope.size.height - marge)
            lineTo(marge, marge + coin)
            close()
        }

    // État vide : un cadre arrondi en pointillés autour d'une icône discrète
    // et d'un message court.
    @Composable
    override fun Vide(message: String) {
        val l = p.navTexte
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, top = 48.dp, end = 32.dp, bottom = 48.dp)
                    .drawBehind {
                        // Padding comes before `drawBehind`, so size is the inner area. A 20 dp
                        // overhang puts the frame inside the 32 dp side and 48 dp top and bottom
                        // padding, 12 dp and 28 dp from the outer edge.
                        val deport = 20.dp.toPx()
                        drawRoundRect(
                            color = p.corpsDiscret.copy(alpha = 0.4f),
                            topLeft = Offset(-deport, -deport),
                            size = Size(size.width + 2 * deport, size.height + 2 * deport),
                            cornerRadius = CornerRadius(12.dp.toPx()),
                            style =
                                Stroke(
                                    width = 1.dp.toPx(),
                                    pathEffect =
                                        PathEffect.dashPathEffect(
                                            floatArrayOf(
                                                6.dp.toPx(),
                                                6.dp.toPx(),
                                            ),
                                        ),
                                ),
                        )
                    },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = l.copy(alpha = 0.45f),
            )
            Text(
                text = message,
                modifier = Modifier.padding(top = 12.dp),
                color = p.corpsDiscret,
                textAlign = TextAlign.Center,
                style = Types.corps,
            )
        }
    }
}
