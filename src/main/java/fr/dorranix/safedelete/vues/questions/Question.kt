package fr.dorranix.safedelete.vues.questions

import androidx.compose.runtime.Composable
import fr.dorranix.ecrans.Fenetre
import fr.dorranix.ecrans.Plaque
import fr.dorranix.ecrans.PoserLaFenetre
import fr.dorranix.ecrans.Sens
import fr.dorranix.ecrans.Style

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

/**
 * Pose une [Question] — ou rien, si l'état de la vue n'en porte pas.
 * La question devient une fenêtre à une seule plaque, celle de Oui.
 */
@Composable
fun PoserLaQuestion(
    question: Question?,
    style: Style,
    refermer: () -> Unit,
) {
    // A null question gives a null window, so nothing is shown. The Question itself is the key of
    // its single plate, and every confirmation shares the instance key "confirmation".
    PoserLaFenetre(
        question?.let {
            Fenetre(
                surtitre = "confirmation",
                titre = it.titre,
                texte = it.texte,
                sens = it.nature,
                plaques = listOf(
                    Plaque(it.oui, it.nature, identiteDAction = it, faire = it.faire),
                ),
            )
        },
        style,
        refermer,
    )
}
