@file:JvmName("QuestionKt")

package fr.dorranix.safedelete.vues.questions

import androidx.compose.runtime.Composable

import fr.dorranix.ecrans.Fenetre
import fr.dorranix.ecrans.PoserLaFenetre
import fr.dorranix.ecrans.Plaque
import fr.dorranix.ecrans.Style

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
