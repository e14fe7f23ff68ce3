package fr.dorranix.safedelete.verdicts

import fr.dorranix.safedelete.modele.Media

/**
 * Résultat de [classer] : [manquants] les « non_sauvegarde » hors grâce, [indecises] les autres refus,
 * triés par preuves décroissantes.
 */
internal class Classement(val manquants: List<Pair<Media, String>>, val indecises: List<Pair<Media, String>>)

/**
 * Classe les refus : les « non_sauvegarde » encore dans la grâce passent « en_sursis » et rejoignent les autres
 * motifs (hors « disparition »), triés par preuves décroissantes ; les autres « non_sauvegarde » sont manquants.
 */
internal fun classer(mauvais: List<Pair<Media, String>>, grace: Long, debutLePlusAncien: Long?, preuves: (Media) -> Int): Classement {
    // Example: grace 100, oldest start 1000, added at 950 gives 1050 > 1000, so it stays in grace.
    // With grace 0 or no start, nothing is in grace.
    val fraiche: (Media) -> Boolean = { p -> grace > 0 && debutLePlusAncien != null && p.ajouteeLe + grace > debutLePlusAncien }
    val enSursis = mauvais
        .filter { it.second == "non_sauvegarde" }
        .filter { fraiche(it.first) }
        .map { p -> p.first to "en_sursis" }
    // « disparition » ends up in neither list.
    val resultat = mauvais.filter { (_, m) -> m != "non_sauvegarde" && m != "disparition" } + enSursis
    // The sort is stable, so entries with equal proofs keep their order.
    val triees = resultat
        .map { it to preuves(it.first) }
        .sortedByDescending { it.second }
        .map { it.first }
    val aSignaler = mauvais.filter { it.second == "non_sauvegarde" && !fraiche(it.first) }
    return Classement(aSignaler, triees)
}
