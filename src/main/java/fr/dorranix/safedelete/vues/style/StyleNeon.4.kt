package fr.dorranix.safedelete.vues.style

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.dorranix.ecrans.Choix
import fr.dorranix.ecrans.Style
import fr.dorranix.neon.Palette
import fr.dorranix.neon.Plaquette
import fr.dorranix.neon.Types

class StyleNeon(
    private val palette: Palette
) : Style {

    companion object {
        val HAUT_DE_TOUCHE: Dp = 48.dp
        val HAUTEUR_DE_TOUCHE: Dp = 40.dp
        val FORME_DE_FENETRE: CutCornerShape = CutCornerShape(8.dp)
        /**
         * Shows the text unchanged, and cursor positions map one to one.
         */
        val VisualTransformationVide: VisualTransformation = VisualTransformation { TransformedText(it, OffsetMapping.Identity) }
    }

    @Composable
    override fun Commutateur(choix: List<Choix>, index: Int) {
        // The same remembered shape is used for clip and border, so the outline follows the
        // clipped edge.
        val forme = remember { Plaquette() }

        // The 48 dp outer box and the 40 dp centred row match HAUT_DE_TOUCHE and
        // HAUTEUR_DE_TOUCHE.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 4.dp)
                .height(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(forme)
                    .background(palette.neutre)
                    .border(1.dp, palette.corpsDiscret, forme)
                    .selectableGroup()
                    .drawWithCache {
                        // Dividing by at least 1 avoids a division by zero when choix is empty.
                        // Example: a 300 px row with 3 options gives 100 px segments.
                        val largeurSegment = size.width / choix.size.coerceAtLeast(1)
                        val epaisseurSeparation = 1.dp.toPx()

                        onDrawBehind {
                            // Fond du segment sélectionné
                            drawRect(
                                color = palette.navFond,
                                topLeft = Offset(largeurSegment * index, 0f),
                                size = Size(largeurSegment, size.height)
                            )

                            // Séparations verticales entre les segments
                            repeat(choix.size - 1) { separationIndex ->
                                val x = largeurSegment * (separationIndex + 1)
                                // With n options, n - 1 lines are drawn (100 and 200 px for three
                                // 100 px segments). An empty list draws none, since repeat with a
                                // negative count does nothing.
                                drawLine(
                                    color = palette.corpsDiscret.copy(alpha = 0.45f),
                                    start = Offset(x, 8.dp.toPx()),
                                    end = Offset(x, size.height - 8.dp.toPx()),
                                    strokeWidth = epaisseurSeparation,
                                )
                            }

                            // Halo sous le segment sélectionné
                            drawRect(
                                color = palette.navTexte.copy(alpha = 0.25f),
                                topLeft = Offset(
                                    largeurSegment * index + 8.dp.toPx(),
                                    size.height - 5.dp.toPx()
                                ),
                                size = Size(
                                    largeurSegment - 16.dp.toPx(),
                                    4.5.dp.toPx()
                                ),
                            )

                            // Trait d'indication du segment sélectionné
                            drawRect(
                                color = palette.navTexte,
                                topLeft = Offset(
                                    largeurSegment * index + 10.dp.toPx(),
                                    size.height - 4.dp.toPx()
                                ),
                                size = Size(
                                    largeurSegment - 20.dp.toPx(),
                                    2.5.dp.toPx()
                                ),
                            )
                        }
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                choix.forEachIndexed { optionIndex, option ->
                    val selectionne = optionIndex == index

                    // The equal weights make each tap area as wide as largeurSegment, so the drawn
                    // highlight lines up with the option it belongs to.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .selectable(
                                selected = selectionne,
                                role = Role.RadioButton,
                                onClick = {
                                    if (!selectionne) {
                                        // Tapping the option that is already selected never calls
                                        // choisir.
                                        option.choisir()
                                    }
                                }
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null weight keeps the weight from Types.detail for unselected labels.
                        Text(
                            text = option.libelle,
                            color = if (selectionne) palette.navTexte else palette.corpsDiscret,
                            style = Types.detail,
                            fontWeight = if (selectionne) FontWeight.Medium else null
                        )
                    }
                }
            }
        }
    }
}
