package fr.dorranix.safedelete.vues.commun.formes

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Plate with all four corners cut straight: the top-left and bottom-right corners by [grand],
 * the top-right and bottom-left ones by [petit]. Each cut is capped at half the shorter side.
 */
class Plaquette(
    private val grand: Dp = 8.dp,
    private val petit: Dp = 3.dp,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Each cut is capped at half the shorter side so the two cuts on one edge can at most meet
        // in the middle. For example, a 20×10 px plate caps both cuts at 5 px, so a 16 px large
        // cut becomes 5.
        val rGrand = with(density) { grand.toPx() }.coerceAtMost(size.minDimension / 2f)
        val rPetit = with(density) { petit.toPx() }.coerceAtMost(size.minDimension / 2f)
        // The outline runs clockwise from the top edge, with two points per corner.
        val trace = Path().apply {
            moveTo(rGrand, 0f)                      // top-left is the large cut
            lineTo(size.width - rPetit, 0f)         // top-right is the small cut
            lineTo(size.width, rPetit)
            lineTo(size.width, size.height - rGrand) // bottom-right is the large cut
            lineTo(size.width - rGrand, size.height)
            lineTo(rPetit, size.height)             // bottom-left is the small cut again
            lineTo(0f, size.height - rPetit)
            lineTo(0f, rGrand)                      // back up to the top-left cut
            close()
        }
        return Outline.Generic(trace)
    }
}
