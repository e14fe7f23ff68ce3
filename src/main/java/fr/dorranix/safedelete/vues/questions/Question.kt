package fr.dorranix.safedelete.vues.questions

import fr.dorranix.ecrans.Sens

/**
 * Une question posée à l'utilisatrice, **faite de texte seul**.
 *
 * Cette classe n'importe pas Compose : une vue la construit, et
 * [PoserLaQuestion] la pose.
 *
 * @param titre      ce que demande la question, en une ligne
 * @param texte      de quoi trancher en connaissance de cause — chiffres
 *                   déjà lisibles
 * @param oui        ce que signifie Oui (« Supprimer »…) : le libellé du
 *                   bouton suit la question
 * @param nature     la couleur de la question, [Sens.AFFIRMATIF] par défaut
 * @param faire      ce que Oui déclenche
 */
class Question(
    val titre: String,
    val texte: String,
    val oui: String,
    val nature: Sens = Sens.AFFIRMATIF,
    val faire: () -> Unit,
)
