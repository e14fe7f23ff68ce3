package fr.dorranix.safedelete

/**
 * L'examen relu par le code, pas compté par l'humain.
 *
 * [gardees] fait foi ; [refusees] est tout ce que la vérité ne permet pas de supprimer,
 * avec un motif. Deux listes, rien entre les deux.
 */
class Depouillement(
    val gardees: List<Photo>,
    val refusees: List<Pair<Photo, String>>,
)
