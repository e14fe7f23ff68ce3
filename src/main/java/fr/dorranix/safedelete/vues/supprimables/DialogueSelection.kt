package fr.dorranix.safedelete.vues.supprimables

import fr.dorranix.safedelete.format.Taille
import fr.dorranix.safedelete.vues.questions.Question

/**
 * Demande confirmation avant de supprimer la sélection, volume annoncé
 * ([poids]). Le texte précise que seuls les fichiers cochés sont concernés.
 */
fun questionSupprimerLaSelection(
    combien: Int,
    poids: Long,
    alors: () -> Unit,
) = Question(
    titre = "Supprimer $combien fichier(s) ?",
    texte = buildString {
        // The freed volume opens the text, and the count sits in the title, for example "Supprimer
        // 3 fichier(s) ?".
        append(Taille.lisible(poids))
        append(" seront libérés.")
        // Blank lines split the text into paragraphs: volume, scope, then recheck.
        append("\n\n")
        append("Seuls les fichiers cochés sont concernés — le reste de la liste n'est pas touché.")
        append("\n\n")
        append("Chacun est revérifié juste avant d'être effacé ; ceux qui auraient changé seront écartés.")
    },
    oui = "Supprimer",
    faire = alors,
)
