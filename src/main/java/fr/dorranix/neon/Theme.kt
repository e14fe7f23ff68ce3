package fr.dorranix.neon

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/** Les styles de texte, posés une fois et repris partout. */
private val TYPOGRAPHIE = Typography(
    headlineMedium = Types.chiffreDeVue.copy(fontSize = Types.chiffreDeVue.fontSize * 1.4f),
    // Hérite de Types.pleinEcran (22sp, poids moyen, hauteur de ligne 28 sp).
    headlineSmall = Types.pleinEcran,
    titleLarge = Types.chiffreDeVue,
    titleMedium = Types.titreDeRangee,
    titleSmall = Types.titreDeRangee,
    bodyLarge = Types.corps,
    bodyMedium = Types.corps,
    bodySmall = Types.detail,
    labelLarge = Types.titreDeRangee,
    labelMedium = Types.detail,
    labelSmall = Types.etiquette,
)

/**
 * Le thème de l'app : le schéma de couleurs tiré de la palette courante, la typographie,
 * et un effet de toucher à la couleur primaire du schéma.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThemeNeon(contenu: @Composable () -> Unit) {
    val palette = paletteCourante()
    val nuit = palette.nuit

    // Keyed on nuit alone: a new Palette with the same nuit reuses the cached schema. This holds
    // only while every Palette colour depends on nuit alone.
    val schema = remember(nuit) { schemaDe(palette) }

    // The ripple follows schema.primary, which is navTexte at night and navBouton by day.
    val relief = RippleConfiguration(color = schema.primary)

    CompositionLocalProvider(LocalRippleConfiguration provides relief) {
        MaterialTheme(
            colorScheme = schema,
            typography = TYPOGRAPHIE,
            content = contenu,
        )
    }
}

/**
 * Le schéma de couleurs Material 3 bâti sur la palette.
 */
fun schemaDe(p: Palette): ColorScheme {
    val nuit = p.nuit

    // Le primaire reprend le texte de nav la nuit et le bouton de nav le jour.
    val navPrimaire = if (nuit) p.navTexte else p.navBouton
    // inversePrimary and every on*Fixed role reuse this value, so changing it recolours all of
    // them.
    val navSurPrimaire = if (nuit) p.navFond else p.navBoutonTexte

    // La couleur d'erreur et ce qui s'écrit dessus.
    val erreurConteneur = if (nuit) p.neVaPas else p.arret
    // At night error is the light neVaPas with the dark corpsFond written on it. By day it is
    // arret with white surCouleur.
    val erreurSurConteneur = if (nuit) p.corpsFond else p.surCouleur

    // Every role is taken from the palette, with no tonal derivation. The surface containers
    // therefore collapse to corpsFond or neutre, and primary and secondary are identical.
    return ColorScheme(
        primary = navPrimaire,
        onPrimary = navSurPrimaire,
        primaryContainer = p.navFond,
        onPrimaryContainer = p.navTexte,
        inversePrimary = navSurPrimaire,

        secondary = navPrimaire,
        onSecondary = navSurPrimaire,
        secondaryContainer = p.navFond,
        onSecondaryContainer = p.navTexte,

        tertiary = p.affirmatif,
        onTertiary = p.surCouleur,
        tertiaryContainer = p.affirmatif,
        onTertiaryContainer = p.surCouleur,

        background = p.corpsFond,
        onBackground = p.corpsTexte,
        surface = p.corpsFond,
        onSurface = p.corpsTexte,
        surfaceVariant = p.neutre,
        onSurfaceVariant = p.corpsDiscret,
        surfaceTint = p.corpsFond,
        surfaceBright = p.neutre,
        surfaceContainerLowest = p.neutre,
        surfaceContainerLow = p.neutre,
        surfaceContainer = p.corpsFond,
        surfaceContainerHigh = p.neutre,
        surfaceContainerHighest = p.neutre,
        surfaceDim = p.corpsFond,

        outline = p.corpsDiscret,
        outlineVariant = p.neutre,

        error = erreurConteneur,
        onError = erreurSurConteneur,
        errorContainer = p.erreur,
        onErrorContainer = p.erreurTexte,

        scrim = Color.Black,
        inverseSurface = p.enteteFond,
        inverseOnSurface = p.enteteTexte,

        primaryFixed = navPrimaire,
        primaryFixedDim = navPrimaire,
        onPrimaryFixed = navSurPrimaire,
        onPrimaryFixedVariant = navSurPrimaire,
        secondaryFixed = navPrimaire,
        secondaryFixedDim = navPrimaire,
        onSecondaryFixed = navSurPrimaire,
        onSecondaryFixedVariant = navSurPrimaire,
        tertiaryFixed = p.affirmatif,
        tertiaryFixedDim = p.affirmatif,
        onTertiaryFixed = p.surCouleur,
        onTertiaryFixedVariant = p.surCouleur,
    )
}
