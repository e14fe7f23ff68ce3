package fr.dorranix.safedelete.vues.commun.types

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * L'échelle typographique de l'application : on varie le poids et la taille pour distinguer
 * les niveaux, pas la famille. Ces styles n'embarquent pas de
 * [androidx.compose.ui.text.font.FontFamily] et en héritent.
 *
 * Deux règles de fond :
 * - Les styles qui affichent des nombres utilisent des chiffres tabulaires via
 *   [fontFeatureSettings] = "tnum" : les colonnes s'alignent d'une rangée à l'autre.
 * - Ces styles n'imposent que la taille et le poids. La couleur vient de l'appelant, jamais d'ici.
 */
object Types {

    /** Les chiffres de pleine vue. */
    public val chiffreDeVue: TextStyle = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,       // 500
        fontFeatureSettings = "tnum",
        lineHeight = 22.sp,
    )

    /** Le texte courant. Corps à 400. */
    public val corps: TextStyle = TextStyle(
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )

    /** Le nom d'une rangée dans une liste. 500, aligné en tabulaire. */
    public val titreDeRangee: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,       // 500
        fontFeatureSettings = "tnum",
        lineHeight = 19.sp,
    )

    /** Les sous-lignes en chiffres. */
    public val detail: TextStyle = TextStyle(
        fontSize = 12.sp,
        fontFeatureSettings = "tnum",
        lineHeight = 16.sp,
    )

    /** Une micro-étiquette : petite, espacée, en 500. La couleur vient de l'appelant. */
    public val etiquette: TextStyle = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,       // 500
        letterSpacing = 1.4.sp,
        lineHeight = 14.sp,
    )

    /** Le titre de plein écran. 22. */
    public val pleinEcran: TextStyle = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.Medium,       // 500
        lineHeight = 28.sp,
    )
}
