package fr.dorranix.neon

import androidx.compose.ui.graphics.Color

/**
 * Les couleurs de l'app, dans leur version nuit ou jour.
 */
class Palette(val nuit: Boolean) {

    // --- bloc de tête ---
    val enteteFond = if (nuit) Color(0xFF0C1420) else Color(0xFFE8EFF5)
    /**
     * Same values as corpsTexte and neutreTexte; changing one alone makes them differ.
     */
    val enteteTexte = if (nuit) Color(0xFFE8F2F5) else Color(0xFF10202B)
    val enteteDiscret = if (nuit) Color(0xFF7FA9BE) else Color(0xFF46606F)
    val erreur = if (nuit) Color(0xFF7A1410) else Color(0xFFFFD9D4)
    val erreurTexte = if (nuit) Color(0xFFFFDCD6) else Color(0xFF7E100A)
    val avertissement = if (nuit) Color(0xFF5F4600) else Color(0xFFFFEFC2)
    val avertissementTexte = if (nuit) Color(0xFFFFE9A8) else Color(0xFF6E4D00)

    // --- barre de navigation ---
    val navFond = if (nuit) Color(0xFF0D2238) else Color(0xFFDFF2FA)
    val navTexte = if (nuit) Color(0xFF4DE1FF) else Color(0xFF0A5578)

    /** Le fond du bouton de navigation. */
    val navBouton = if (nuit) Color(0xFF1567D9) else Color(0xFF0E5BD8)
    /**
     * Same white in both modes; by day schemaDe uses it as onPrimary over navBouton.
     */
    val navBoutonTexte = Color(0xFFFFFFFF)

    // --- corps ---
    val corpsFond = if (nuit) Color(0xFF0A0E16) else Color(0xFFF2F6F8)
    val corpsTexte = if (nuit) Color(0xFFE8F2F5) else Color(0xFF10202B)
    val corpsDiscret = if (nuit) Color(0xFF93A7BC) else Color(0xFF46606F)

    val neutre = if (nuit) Color(0xFF141E2C) else Color(0xFFFFFFFF)
    val neutreTexte = if (nuit) Color(0xFFE8F2F5) else Color(0xFF10202B)

    // --- sens : affirmatif et arrêt ---
    val affirmatif = if (nuit) Color(0xFF00813A) else Color(0xFF00803A)
    val arret = if (nuit) Color(0xFFD1211B) else Color(0xFFC41A12)
    /**
     * Same white in both modes; schemaDe writes it on affirmatif as onTertiary, and by day on
     * arret as onError.
     */
    val surCouleur = Color(0xFFFFFFFF)

    // --- états de la vue ---
    val vaBien = if (nuit) Color(0xFF45E88A) else Color(0xFF0B6B34)
    val aRegarder = if (nuit) Color(0xFFFFC24D) else Color(0xFF815400)
    /**
     * At night schemaDe uses neVaPas as the error colour, with corpsFond written on it.
     */
    val neVaPas = if (nuit) Color(0xFFFF7F6B) else Color(0xFFA81208)
    val instable = if (nuit) Color(0xFFFF9E2C) else Color(0xFFA85B00)

    val filament = if (nuit) Color(0xFFE44DFF) else Color(0xFF8A1FD1)

    // --- dégradé du tube, du haut vers le bas ---
    val tubeHaut = if (nuit) Color(0xFF101A28) else Color(0xFFF2F7FB)
    /**
     * In both modes the gradient darkens from tubeHaut down to tubeBas.
     */
    val tubeBas = if (nuit) Color(0xFF070C15) else Color(0xFFDCE6EF)

    /** Voile semi-transparent posé par-dessus le contenu. */
    val voile = if (nuit) Color(0xE0000811) else Color(0x730A1A24)
}
