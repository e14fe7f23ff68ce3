package fr.dorranix.safedelete.vues.commun.couleurs

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * La palette courante, résolue selon le thème du système (clair ou nuit). Mémorisée pour ne
 * pas être recréée à chaque recomposition tant que le thème ne change pas.
 */
@Composable
fun paletteCourante(): Palette {
    // Read during composition, so a switch of the system theme recomposes this call and changes
    // the key below.
    val nuit = isSystemInDarkTheme()
    // Keyed on the theme only: the same Palette instance is reused across recompositions, and a
    // new one is built only when the theme flips.
    return remember(nuit) { Palette(nuit) }
}

/**
 * Fournit les couleurs d'un bouton à partir des teintes données, avec des teintes atténuées
 * quand le bouton est désactivé.
 */
@Composable
fun couleursBouton(containerColor: Color, contentColor: Color): ButtonColors =
    ButtonDefaults.buttonColors(
        containerColor = containerColor,
        contentColor = contentColor,
        disabledContainerColor = containerColor.attenue(0.45f),
        disabledContentColor = contentColor.attenue(0.5f),
    )

// Mélange une composante avec une autre valeur selon la part donnée, bornée entre 0 et 1.
private fun melange(part: Float, autre: Float, composante: Float): Float =
    (composante * part + autre * (1f - part)).coerceIn(0f, 1f)

/**
 * Atténue cette couleur en direction du gris moyen (128 par composante) selon la part donnée,
 * tout en conservant son canal alpha.
 */
fun Color.attenue(part: Float): Color = Color(
    red = melange(part, 0.5019608f, red),
    green = melange(part, 0.5019608f, green),
    blue = melange(part, 0.5019608f, blue),
    alpha = alpha,
)
