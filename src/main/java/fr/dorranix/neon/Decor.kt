package fr.dorranix.neon

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.dp

/**
 * « Plaque de nom gravée » : forme Plaquette sur fond neutre, contour fin dans la teinte
 * (ou corpsDiscret par défaut), une réplique décalée du contour et des équerres aux 4 coins.
 */
fun Modifier.plaqueGravee(palette: Palette, teinte: Color? = null): Modifier {
    val forme = Plaquette(10.dp, 4.dp)
    val coulTrace = teinte ?: palette.corpsDiscret
    return this
        .clip(forme)
        .background(palette.neutre)
        .drawWithCache {
            val trait = 1.dp.toPx()
            // contour réduit de 6 dp, dessiné plus bas avec un décalage de 3 dp
            val contourL = Path().apply { addOutline(forme.createOutline(Size(size.width - 6.dp.toPx(), size.height - 6.dp.toPx()), layoutDirection, this@drawWithCache)) }
            val agraf = 10.dp.toPx()
            onDrawWithContent {
                drawContent()
                // anneau pâle sur le contour complet
                val anneau = Path().apply { addOutline(forme.createOutline(size, layoutDirection, this@drawWithCache)) }
                // The stroke is centred on the path and the earlier clip to the same shape cuts
                // its outer half, so only about half of trait shows.
                drawPath(anneau, coulTrace, alpha = 0.45f, style = Stroke(width = trait))
                // réplique décalée du contour réduit
                translate(3.dp.toPx(), 3.dp.toPx()) {
                    drawPath(contourL, coulTrace, alpha = 0.20f, style = Stroke(width = trait))
                }
                // équerres aux 4 coins
                listOf(6.dp.toPx() to 1f, size.width - 6.dp.toPx() to -1f).forEach { (cx, sx) ->
                    listOf(6.dp.toPx() to 1f, size.height - 6.dp.toPx() to -1f).forEach { (cy, sy) ->
                        drawLine(coulTrace.copy(alpha = 0.35f), Offset(cx, cy), Offset(cx + sx * agraf, cy), trait)
                        drawLine(coulTrace.copy(alpha = 0.35f), Offset(cx, cy), Offset(cx, cy + sy * agraf), trait)
                    }
                }
            }
        }
}

/**
 * « Lanterne » : forme Plaquette avec ombre teintée, deux reflets diagonaux blancs,
 * un contour et des équerres aux 4 coins dans la couleur de la nav.
 */
fun Modifier.lanterne(palette: Palette): Modifier {
    // couleur de la nav : navTexte de nuit, navBouton sinon
    val cadre = if (palette.nuit) palette.navTexte else palette.navBouton
    val formeLanterne = Plaquette(10.dp, 4.dp)
    // The shadow comes before clip so the shape clip does not cut it off. clip = false keeps the
    // shadow itself from clipping the content.
    return this
        .shadow(
            elevation = 14.dp,
            shape = formeLanterne,
            clip = false,
            ambientColor = cadre,
            spotColor = cadre,
        )
        .clip(formeLanterne)
        .drawWithCache {
            val trait = 1.dp.toPx()
            val agraf = 14.dp.toPx()
            val corps = Path().apply { addOutline(formeLanterne.createOutline(size, layoutDirection, this@drawWithCache)) }
            onDrawWithContent {
                drawContent()
                // deux bandes de reflet diagonal, limitées à la surface
                clipRect {
                    // The second band is offset 16 dp to the right at half the alpha of the first.
                    listOf(0f to 0.14f, 16.dp.toPx() to 0.07f).forEach { (dx, a) ->
                        drawLine(
                            Color.White.copy(alpha = a),
                            Offset(dx - size.width * 0.10f, size.height),
                            Offset(dx + size.width * 0.55f, -size.height * 0.10f),
                            strokeWidth = 12.dp.toPx(),
                        )
                    }
                }
                // contour de la forme
                drawPath(corps, cadre, alpha = 0.55f, style = Stroke(width = trait))
                // équerres aux 4 coins, trait plus épais
                listOf(0f to 1f, size.width to -1f).forEach { (cx, sx) ->
                    listOf(0f to 1f, size.height to -1f).forEach { (cy, sy) ->
                        drawLine(cadre, Offset(cx, cy), Offset(cx + sx * agraf, cy), trait * 1.5f)
                        // The brackets lie on the very edges, so the shape clip cuts half of each
                        // 1.5 × trait arm.
                        drawLine(cadre, Offset(cx, cy), Offset(cx, cy + sy * agraf), trait * 1.5f)
                    }
                }
            }
        }
}

/**
 * Poignée centrée : une barre de 46 × 4 dp dans la couleur de la nav,
 * avec halo, liseré et reflet blanc.
 */
@Composable
fun PoigneeDeFilament(palette: Palette) {
    val cadre = if (palette.nuit) palette.navTexte else palette.navBouton
    Box(
        modifier = Modifier.fillMaxWidth().height(22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .width(46.dp)
                .height(4.dp)
                .drawWithCache {
                    // There is no clip here, so the halo spills past the 46 × 4 dp bar into a 58 ×
                    // 10 dp area. The 22 dp parent height leaves room for it.
                    onDrawBehind {
                        // halo large + liseré
                        drawRect(cadre.copy(alpha = 0.16f), topLeft = Offset(-6.dp.toPx(), -3.dp.toPx()), size = Size(size.width + 12.dp.toPx(), size.height + 6.dp.toPx()))
                        drawRect(cadre.copy(alpha = 0.40f), topLeft = Offset(-2.dp.toPx(), -1.dp.toPx()), size = Size(size.width + 4.dp.toPx(), size.height + 2.dp.toPx()))
                        // With no size given, this fills exactly the bar.
                        drawRect(cadre)
                        // reflet
                        drawRect(
                            Color.White.copy(alpha = 0.75f),
                            topLeft = Offset(size.width * 0.18f, size.height * 0.25f),
                            size = Size(size.width * 0.64f, size.height * 0.35f),
                        )
                    }
                },
        )
    }
}

/**
 * Intertitre de console : un repère coloré, le texte en majuscules et un filet
 * qui occupe le reste de la largeur. `compact` supprime la marge du haut.
 */
@Composable
fun IntertitreDeConsole(texte: String, p: Palette, compact: Boolean = false) {
    // couleur du repère : navTexte de nuit, navBouton sinon
    val cadre = if (p.nuit) p.navTexte else p.navBouton
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (compact) 0.dp else 26.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // repère : halo, liseré, barre pleine
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(14.dp)
                .drawWithCache {
                    val trait = 1.dp.toPx()
                    onDrawBehind {
                        // The halo extends the 3 × 14 dp marker to about 8 × 18 dp, and the border
                        // to about 5 × 16 dp.
                        drawRect(cadre.copy(alpha = 0.16f), topLeft = Offset(-2.5.dp.toPx(), -2.dp.toPx()), size = Size(size.width + 5.dp.toPx(), size.height + 4.dp.toPx()))
                        drawRect(cadre.copy(alpha = 0.40f), topLeft = Offset(-trait, -trait), size = Size(size.width + 2 * trait, size.height + 2 * trait))
                        drawRect(cadre)
                    }
                },
        )
        Text(
            text = texte.uppercase(),
            modifier = Modifier.padding(start = 10.dp, end = 10.dp),
            color = p.corpsDiscret,
            style = Types.etiquette,
        )
        // Weighted children are measured after the marker and the text, so the rule takes only the
        // width that remains.
        Box(modifier = Modifier.weight(1f).height(1.dp).background(p.corpsDiscret.copy(alpha = 0.35f)))
    }
}
