/*
 * Draws the bottom navigation bar from a Cadre, with one item per entry of Vues.toutes. A sliding
 * underline animates to the index of the current destination. Each item draws a rounded outline
 * behind itself, and the active item also gets a translucent fill and a two-ring halo. Clicking an
 * unselected item calls cadre.gestes.aller, and each item shows a badge whenever vue.pastille
 * returns a positive count. Every custom draw happens in drawWithContent or drawBehind lambdas,
 * which translate the canvas and undo the translation in finally blocks.
 */
package fr.dorranix.safedelete.vues

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import fr.dorranix.safedelete.etat.Destination
import fr.dorranix.safedelete.vues.commun.formes.Plaquette
import fr.dorranix.safedelete.vues.contrat.Cadre

/**
 * Vertical gap from the item's top to its outline; the underline is placed from this gap too, so
 * the two stay aligned.
 */
private val HAUT_DE_TOUCHE = 9.dp
/**
 * Fixed outline height, used instead of the item's measured height.
 */
private val HAUTEUR_DE_TOUCHE = 62.dp

@Composable
fun BarreDeNavigation(cadre: Cadre) {
    val destinations = Vues.toutes
    // Animated index of the active destination; indexOf gives -1 for a destination not in the
    // list, which is clamped to 0 so the underline falls under the first item. In-between
    // fractional values during the 250 ms tween slide the underline across boxes.
    val position by animateFloatAsState(
        targetValue = destinations.indexOf(cadre.statut.destination).coerceAtLeast(0).toFloat(),
        animationSpec = tween(durationMillis = 250),
        label = "patin",
    )
    val navTexte = cadre.palette.navTexte

    NavigationBar(
        // Patin glissant sous la destination active, avec son ombre élargie.
        modifier = Modifier.drawWithContent {
            // Content is drawn first so the underline paints over the items.
            drawContent()
            // Assumes items share the width equally, e.g. 400 px over 4 destinations gives 100 px
            // boxes.
            val largeurBoite = size.width / destinations.size
            val R = 0.42f * largeurBoite
            // Centres the underline in its box: with a 100 px box, position 1 and R = 42, the
            // centre is 150 and gauche is 129.
            val gauche = largeurBoite * (position + 0.5f) - R / 2f
            // Places the underline 6 dp below the top edge of the outline.
            val haut = HAUT_DE_TOUCHE.toPx() + 6.dp.toPx()
            // The shadow is drawn before the solid bar, so the bar covers its middle. It starts 1
            // dp higher and is 4.5 dp tall, which leaves 1 dp visible above and below the 2.5 dp
            // bar and 2 dp on each side.
            drawRect(
                color = navTexte.copy(alpha = 0.25f),
                topLeft = Offset(gauche - 2.dp.toPx(), haut - 1.dp.toPx()),
                size = Size(R + 4.dp.toPx(), 4.5.dp.toPx()),
            )
            drawRect(
                color = navTexte,
                topLeft = Offset(gauche, haut),
                size = Size(R, 2.5.dp.toPx()),
            )
        },
        containerColor = cadre.palette.navFond,
        tonalElevation = 0.dp,
    ) {
        // Same list and order as destinations, so each item lines up with the box the underline
        // computes for its index.
        Vues.toutes.forEach { destination ->
            val vue = Vues.de(destination)
            val selectionne = destination == cadre.statut.destination
            NavigationBarItem(
                selected = selectionne,
                onClick = {
                    if (!selectionne) {
                        // Guard against navigating to the destination already shown.
                        cadre.gestes.aller(destination)
                    }
                },
                icon = {
                    val combien = vue.pastille(cadre)
                    if (combien > 0) {
                        // A count of zero or less shows the plain icon with no badge.
                        BadgedBox(
                            badge = {
                                Badge(
                                    containerColor = MaterialTheme.colorScheme.primary,
                                    contentColor = MaterialTheme.colorScheme.onPrimary,
                                ) {
                                    Text(combien.toString())
                                }
                            },
                        ) {
                            Icon(icone(destination), contentDescription = null)
                        }
                    } else {
                        Icon(icone(destination), contentDescription = null)
                    }
                },
                label = { EtiquetteDestination(vue) },
                modifier = Modifier.drawBehind {
                    val contour = Plaquette(10.dp, 4.dp)
                    // Horizontal inset on each side of the outline.
                    val onde = 8.dp.toPx()
                    
                    // E.g. a 100 px item with an 8 px inset gives L = 84.
                    val L = size.width - 2 * onde
                    val H = HAUTEUR_DE_TOUCHE.toPx()
                    
                    // Contour de la touche, agrandi de « outflate » de chaque côté.
                    fun chemin(L: Float, H: Float, outflate: Float): androidx.compose.ui.graphics.Path {
                        val path = Path()
                        val largeur = L + 2 * outflate
                        val haut = H + 2 * outflate
                        val outline = contour.createOutline(Size(largeur, haut), layoutDirection, this)
                        path.addOutline(outline)
                        return path
                    }
                    
                    if (!selectionne) {
                        val epaisseur = 1.dp.toPx()
                        // The translation is undone in finally so the halo drawing below starts
                        // from the untranslated origin even if drawPath throws.
                        drawContext.transform.translate(onde, HAUT_DE_TOUCHE.toPx())
                        try {
                            drawPath(
                                path = chemin(L, H, 0f),
                                color = cadre.palette.corpsDiscret,
                                alpha = 0.35f,
                                style = Stroke(width = epaisseur),
                            )
                        } finally {
                            drawContext.transform.translate(-onde, -HAUT_DE_TOUCHE.toPx())
                        }
                    } else {
                        // The active stroke is 1.5 times as thick as the 1 dp inactive stroke.
                        val epaisseurActif = 1.5f * 1.dp.toPx()
                        drawContext.transform.translate(onde, HAUT_DE_TOUCHE.toPx())
                        try {
                            // Translucent fill first, then a fully opaque stroke on top of it.
                            drawPath(
                                path = chemin(L, H, 0f),
                                color = cadre.palette.navTexte,
                                alpha = 0.1f,
                            )
                            drawPath(
                                path = chemin(L, H, 0f),
                                color = cadre.palette.navTexte,
                                style = Stroke(width = epaisseurActif),
                            )
                        } finally {
                            drawContext.transform.translate(-onde, -HAUT_DE_TOUCHE.toPx())
                        }
                    }
                    
                    // Halo autour de la touche active.
                    if (selectionne) {
                        // Two rings that fade outward: 3 dp out at alpha 0.18, then 6 dp out at
                        // 0.08.
                        val rayons = listOf(3.dp.toPx() to 0.18f, 6.dp.toPx() to 0.08f)
                        for ((rayon, alphaRayon) in rayons) {
                            // Shifting back by rayon keeps each enlarged ring centred on the
                            // outline.
                            drawContext.transform.translate(onde - rayon, HAUT_DE_TOUCHE.toPx() - rayon)
                            try {
                                drawPath(
                                    path = chemin(L, H, rayon),
                                    color = cadre.palette.navTexte,
                                    alpha = alphaRayon,
                                    style = Stroke(width = 1.6f * 1.dp.toPx()),
                                )
                            } finally {
                                // Exact inverse of the translation above, so the next ring starts
                                // from the same origin.
                                drawContext.transform.translate(-(onde - rayon), -(HAUT_DE_TOUCHE.toPx() - rayon))
                            }
                        }
                    }
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = cadre.palette.navTexte,
                    selectedTextColor = cadre.palette.navTexte,
                    indicatorColor = Color.Transparent,
                    unselectedIconColor = cadre.palette.corpsDiscret,
                    unselectedTextColor = cadre.palette.corpsDiscret,
                ),
            )
        }
    }
}
