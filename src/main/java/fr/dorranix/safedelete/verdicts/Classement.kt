package fr.dorranix.safedelete.verdicts

import fr.dorranix.safedelete.modele.Media

/**
 * Résultat de [classer] : [manquants] les « non_sauvegarde » hors grâce, [indecises] les autres refus,
 * triés par preuves décroissantes.
 */
internal class Classement(val manquants: List<Pair<Media, String>>, val indecises: List<Pair<Media, String>>) {}
