@file:JvmName("VueTableauDeBordKt")

package fr.dorranix.safedelete.vues.tableau

import fr.dorranix.ecrans.Ton
import fr.dorranix.safedelete.etat.Sante

/**
 * Le verdict d'une mesure, traduit en ton de l'écran.
 */
internal fun Sante.ton(): Ton = when (this) {
    Sante.VERT -> Ton.VA_BIEN
    Sante.ORANGE -> Ton.A_REGARDER
    Sante.ROUGE -> Ton.NE_VA_PAS
    // With no else branch, adding a Sante value stops compilation here until it is mapped.
    Sante.NEUTRE -> Ton.NEUTRE
}
