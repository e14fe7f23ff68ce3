package fr.dorranix.safedelete.vues.style

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.dorranix.ecrans.Choix
import fr.dorranix.ecrans.Style
import fr.dorranix.neon.Palette
import fr.dorranix.neon.Plaquette
import fr.dorranix.neon.Types

/**
 * Draws each choice as a selectable key coloured from the given palette; selected and unselected
 * keys differ in fill, border, text colour and left token.
 */
class StyleNeon(
    private val palette: Palette,
) : Style {
    @Composable
    override fun Touche(
        choix: Choix,
        selected: Boolean,
        modifier: Modifier,
    ) {
        // Remembered so the clip and the border share one shape instance across recompositions and
        // always follow the same outline.
        val shape = remember { Plaquette() }
        Box(modifier.height(48.dp), contentAlignment = Alignment.Center) {
            // Clip comes before selectable and background, so the press ripple and the fill stay
            // inside the shape.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(32.dp)
                    .clip(shape)
                    .selectable(selected, onClick = choix.choisir, role = Role.RadioButton)
                    .background(if (selected) palette.navBouton else palette.neutre)
                    .border(
                        width = if (selected) 1.5.dp else 1.dp,
                        color = if (selected) palette.navTexte else palette.corpsDiscret,
                        shape = shape,
                    )
                    .drawWithCache {
                        // Jeton vertical à gauche de la touche, sur toute la hauteur moins les marges.
                        val m = 6.dp.toPx()
                        // Token is 3dp wide, starting 6dp from the left edge.
                        val relief = 3.dp.toPx()
                        val d = 8.dp.toPx()
                        // With the 32dp key this gives a 16dp token from 8dp to 24dp, centred with
                        // 8dp above and below.
                        val iw = size.height - 16.dp.toPx()
                        val trait = 1.dp.toPx()
                        // Drawn over the background and border but under the label.
                        onDrawBehind {
                            // Halo spans x 3.5dp to 11.5dp and y 6dp to 26dp, centred on the
                            // token; the outline adds 1dp on each side.
                            if (selected) {
                                // halo translucide autour du jeton
                                drawRect(
                                    color = palette.navTexte.copy(alpha = 0.16f),
                                    topLeft = Offset(m - 2.5.dp.toPx(), d - 2f.dp.toPx()),
                                    size =
                                        Size(
                                            relief + 5.dp.toPx(),
                                            iw + 4.dp.toPx(),
                                        ),
                                )
                                // liseré autour du jeton
                                drawRect(
                                    color = palette.navTexte.copy(alpha = 0.35f),
                                    topLeft = Offset(m - trait, d - trait),
                                    size =
                                        Size(
                                            relief + 2f * trait,
                                            iw + 2f * trait,
                                        ),
                                )
                                // jeton plein
                                drawRect(
                                    color = palette.surCouleur,
                                    topLeft = Offset(m, d),
                                    size = Size(relief, iw),
                                )
                            } else {
                                // non sélectionné : contour fin, atténué si le choix est vide
                                drawRect(
                                    color = palette.corpsDiscret.copy(alpha = if (choix.garni) 1f else 0.35f),
                                    topLeft = Offset(m, d),
                                    size = Size(relief, iw),
                                    style = Stroke(trait),
                                )
                            }
                        }
                    },
                contentAlignment = Alignment.CenterStart,
            ) {
                // The 16dp start padding clears the token, which ends at 9dp. One ellipsized line
                // keeps long labels within the 32dp key.
                Text(
                    text = choix.libelle,
                    modifier = Modifier.padding(start = 16.dp, end = 12.dp),
                    color = if (selected) palette.navBoutonTexte else palette.corpsDiscret,
                    style = Types.detail,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}
