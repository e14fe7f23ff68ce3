package fr.dorranix.neon

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Les styles de texte de l'app.
 */
object Types {

    /** Les chiffres mis en avant, à chiffres tabulaires. */
    val chiffreDeVue = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,
        fontFeatureSettings = "tnum",
        lineHeight = 22.sp,
    )

    /** Le texte courant. */
    val corps = TextStyle(fontSize = 14.sp, lineHeight = 19.sp)

    /** Titre de rangée. */
    val titreDeRangee = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFeatureSettings = "tnum",
        lineHeight = 19.sp,
    )

    /** Les détails, à chiffres tabulaires. */
    val detail = TextStyle(
        fontSize = 12.sp,
        fontFeatureSettings = "tnum",
        lineHeight = 16.sp,
    )

    /** Étiquette de section, aux lettres espacées. */
    val etiquette = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 1.4.sp,
        lineHeight = 14.sp,
    )

    /** Le titre des vues en plein écran. */
    val pleinEcran = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 28.sp,
    )
}
