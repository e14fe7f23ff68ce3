package fr.dorranix.safedelete.vues.commun.couleurs

import androidx.compose.ui.graphics.Color

/**
 * La palette de l'application, en thème clair ou nuit.
 */
class Palette(val nuit: Boolean) {

    // La bande supérieure : l'en-tête.
    val enteteFond = if (nuit) Color(0xFF0C1420) else Color(0xFFE8EFF5)
    /**
     * Every value is chosen once, when the palette is built, so switching theme needs a new
     * Palette. Header, body and neutre text share the same tone in each theme.
     */
    val enteteTexte = if (nuit) Color(0xFFE8F2F5) else Color(0xFF10202B)
    val enteteDiscret = if (nuit) Color(0xFF7FA9BE) else Color(0xFF46606F)

    // Le message d'erreur éventuel.
    val erreur = if (nuit) Color(0xFF7A1410) else Color(0xFFFFD9D4)
    val erreurTexte = if (nuit) Color(0xFFFFDCD6) else Color(0xFF7E100A)

    // L'alerte d'avertissement éventuelle.
    val avertissement = if (nuit) Color(0xFF5F4600) else Color(0xFFFFEFC2)
    val avertissementTexte = if (nuit) Color(0xFFFFE9A8) else Color(0xFF6E4D00)

    // La navigation.
    val navFond = if (nuit) Color(0xFF0D2238) else Color(0xFFDFF2FA)
    val navTexte = if (nuit) Color(0xFF4DE1FF) else Color(0xFF0A5578)
    val navBouton = if (nuit) Color(0xFF1567D9) else Color(0xFF0E5BD8)
    /**
     * White in both themes, since navBouton is a saturated blue either way.
     */
    val navBoutonTexte = Color.White

    // Le corps.
    val corpsFond = if (nuit) Color(0xFF0A0E16) else Color(0xFFF2F6F8)
    val corpsTexte = if (nuit) Color(0xFFE8F2F5) else Color(0xFF10202B)
    val corpsDiscret = if (nuit) Color(0xFF93A7BC) else Color(0xFF46606F)

    // Les boutons simples : neutre, affirmatif et arrêt.
    val neutre = if (nuit) Color(0xFF141E2C) else Color(0xFFFFFFFF)
    val neutreTexte = if (nuit) Color(0xFFE8F2F5) else Color(0xFF10202B)
    /**
     * Almost the same green in both themes, unlike most other tones.
     */
    val affirmatif = if (nuit) Color(0xFF00813A) else Color(0xFF00803A)
    val arret = if (nuit) Color(0xFFD1211B) else Color(0xFFC41A12)
    // Le texte lisible sur un fond de couleur vive.
    val surCouleur = Color(0xFFFFFFFF)

    // Les niveaux d'état, du bon au mauvais.
    val vaBien = if (nuit) Color(0xFF45E88A) else Color(0xFF0B6B34)
    /**
     * Night tones are light and day tones are dark, so each level stands out on the matching
     * background.
     */
    val aRegarder = if (nuit) Color(0xFFFFC24D) else Color(0xFF815400)
    val neVaPas = if (nuit) Color(0xFFFF7F6B) else Color(0xFFA81208)
    val instable = if (nuit) Color(0xFFFF9E2C) else Color(0xFFA85B00)

    // L'accent du filament.
    val filament = if (nuit) Color(0xFFE44DFF) else Color(0xFF8A1FD1)

    // Le dégradé du tube, du haut vers le bas.
    val tubeHaut = if (nuit) Color(0xFF101A28) else Color(0xFFF2F7FB)
    val tubeBas = if (nuit) Color(0xFF070C15) else Color(0xFFDCE6EF)

    // Le voile assombrissant.
    val voile = if (nuit) Color(0xE0000811) else Color(0x730A1A24)
}
