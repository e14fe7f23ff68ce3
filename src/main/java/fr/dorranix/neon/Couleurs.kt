package fr.dorranix.neon

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * La palette de l'instant — claire ou nocturne selon le mode système.
 */
@Composable
fun paletteCourante(): Palette {
    val nuit = isSystemInDarkTheme()
    // The palette is rebuilt only when the system switches between light and dark mode; other
    // recompositions reuse the cached one.
    return remember(nuit) { Palette(nuit) }
}

/**
 * Couleurs de bouton : [fond] et [icone] à l'état actif, ramenés vers le gris à l'état désactivé.
 */
@Composable
fun couleursBouton(fond: Color, icone: Color): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = fond,
    contentColor = icone,
    disabledContainerColor = fond.attenue(0.45f),
    disabledContentColor = icone.attenue(0.5f),
)

/** Atténue une couleur en la ramenant partiellement vers un gris moyen ; l'opacité est conservée. */
fun Color.attenue(facteur: Float): Color {
    // Each channel moves linearly toward the grey. With facteur 0.45, a channel at 1.0 becomes
    // 0.45 + 0.502 × 0.55 ≈ 0.73.
    fun melange(pole: Float) = (pole * facteur + 0.5019608f * (1f - facteur)).coerceIn(0f, 1f)
    return Color(melange(red), melange(green), melange(blue), alpha)
}
