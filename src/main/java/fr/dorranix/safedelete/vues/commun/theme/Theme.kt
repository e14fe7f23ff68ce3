/*
 * Builds the app's Material 3 theme from two sources: a typography table mapped from Types, and a
 * colour scheme derived from the current Palette. ThemeSafeDelete reads the palette, builds or
 * reuses the scheme, and provides it to the content together with the typography and a ripple
 * colour. schemaDe maps palette roles to scheme slots and switches several of them on the
 * palette's night flag.
 */
package fr.dorranix.safedelete.vues.commun.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import fr.dorranix.safedelete.vues.commun.couleurs.Palette
import fr.dorranix.safedelete.vues.commun.couleurs.paletteCourante
import fr.dorranix.safedelete.vues.commun.types.Types

/** Typography built from the app's [Types]. */
private val TYPOGRAPHIE = run {
    // The view-digit style fills titleLarge, and a copy scaled by 1.4 fills headlineMedium, so a
    // 20 sp digit would give a 28 sp headline.
    val chiffre = Types.chiffreDeVue
    // Several slots share one style (titleMedium, titleSmall and labelLarge all use
    // titreDeRangee), and any slot not named here keeps the Typography default.
    Typography(
        titleLarge = chiffre,
        headlineMedium = chiffre.copy(fontSize = chiffre.fontSize * 1.4f),
        headlineSmall = Types.pleinEcran,
        titleMedium = Types.titreDeRangee,
        titleSmall = Types.titreDeRangee,
        labelLarge = Types.titreDeRangee,
        bodyLarge = Types.corps,
        bodyMedium = Types.corps,
        labelMedium = Types.detail,
        bodySmall = Types.detail,
        labelSmall = Types.etiquette,
    )
}

@Composable
fun ThemeSafeDelete(contenu: @Composable () -> Unit) {
    val palette = paletteCourante()
    // The scheme is cached with palette.nuit as its only key, so it is rebuilt only when that flag
    // changes.
    val schéma = remember(palette.nuit) { schemaDe(palette) }
    // Ripples take the scheme's primary colour.
    CompositionLocalProvider(LocalRippleConfiguration provides RippleConfiguration(schéma.primary)) {
        // MaterialTheme sits inside the provider, so ripples drawn anywhere in contenu pick up the
        // configured colour.
        MaterialTheme(colorScheme = schéma, typography = TYPOGRAPHIE, content = contenu)
    }
}

/**
 * At night, primary and secondary use the nav text colour with the nav background on top of it; by
 * day they use the nav button colour with its text. All surface-container levels collapse onto
 * neutre or corpsFond.
 */
fun schemaDe(p: Palette) = ColorScheme(
    primary = if (p.nuit) p.navTexte else p.navBouton,
    onPrimary = if (p.nuit) p.navFond else p.navBoutonTexte,
    primaryContainer = p.navFond,
    onPrimaryContainer = p.navTexte,
    inversePrimary = if (p.nuit) p.navFond else p.navBoutonTexte,
    secondary = if (p.nuit) p.navTexte else p.navBouton,
    onSecondary = if (p.nuit) p.navFond else p.navBoutonTexte,
    secondaryContainer = p.navFond,
    onSecondaryContainer = p.navTexte,
    tertiary = p.affirmatif,
    onTertiary = p.surCouleur,
    tertiaryContainer = p.affirmatif,
    onTertiaryContainer = p.surCouleur,
    error = if (p.nuit) p.neVaPas else p.arret,
    onError = if (p.nuit) p.corpsFond else p.surCouleur,
    errorContainer = p.erreur,
    onErrorContainer = p.erreurTexte,
    background = p.corpsFond,
    onBackground = p.corpsTexte,
    surface = p.corpsFond,
    onSurface = p.corpsTexte,
    surfaceVariant = p.neutre,
    onSurfaceVariant = p.corpsDiscret,
    surfaceContainerLowest = p.neutre,
    surfaceContainerLow = p.neutre,
    surfaceContainer = p.corpsFond,
    surfaceContainerHigh = p.neutre,
    surfaceContainerHighest = p.neutre,
    surfaceBright = p.neutre,
    surfaceDim = p.corpsFond,
    surfaceTint = p.corpsFond,
    inverseSurface = p.enteteFond,
    inverseOnSurface = p.enteteTexte,
    outline = p.corpsDiscret,
    outlineVariant = p.neutre,
    scrim = Color.Black,
)
