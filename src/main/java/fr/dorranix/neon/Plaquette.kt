package fr.dorranix.neon

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Une forme aux coins coupés en biseau : grands en haut à gauche et en bas à droite,
 * petits en haut à droite et en bas à gauche. Chaque coupe est limitée à la moitié
 * du plus petit côté.
 */
class Plaquette(
    private val grand: Dp = 8.dp,
    private val petit: Dp = 3.dp,
) : Shape {

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val l = size.width
        val h = size.height
        // Each cut is capped at half the shorter side, so g + p never exceeds it and the cuts
        // along one edge meet at most, never cross. On a 10×4 px shape, an 8 px cut becomes 2 px.
        val g = with(density) { grand.toPx() }.coerceAtMost(size.minDimension / 2f)
        val p = with(density) { petit.toPx() }.coerceAtMost(size.minDimension / 2f)

        val chemin = Path().apply {
            // The path starts where the large top-left cut ends and runs clockwise.
            moveTo(g, 0f)
            lineTo(l - p, 0f)   // le court coin du haut
            lineTo(l, p)
            lineTo(l, h - g)    // le grand coin du bas
            lineTo(l - g, h)
            lineTo(p, h)
            lineTo(0f, h - p)
            lineTo(0f, g)
            close()
        }
        return Outline.Generic(chemin)
    }
}
