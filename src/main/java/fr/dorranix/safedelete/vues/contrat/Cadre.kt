package fr.dorranix.safedelete.vues.contrat

import fr.dorranix.neon.Palette
import fr.dorranix.safedelete.etat.Statut

/** Le cadre d'un rendu : le statut de l'appareil, les gestes qu'une vue peut
 * demander, et la palette. */
class Cadre(
    val statut: Statut,
    val gestes: Gestes,
    val palette: Palette,
)
