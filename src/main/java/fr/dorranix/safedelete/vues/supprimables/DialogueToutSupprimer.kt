/*
 * Builds the confirmation Question shown before deleting every verified file; its text states the
 * count, and confirming runs the given callback.
 */
package fr.dorranix.safedelete.vues.supprimables

import fr.dorranix.safedelete.vues.questions.Question

/**
 * Demande confirmation avant de supprimer tous les fichiers vérifiés,
 * combien annoncé.
 */
fun questionToutSupprimer(combien: Int, alors: () -> Unit) = Question(
    titre = "Tout supprimer ?",
    texte = buildString {
        append("Voulez-vous vraiment supprimer TOUS les fichiers vérifiés ?")
        append("\n\n")
        // The count is inserted as given, so zero still produces a question reading "0
        // élément(s)".
        append("$combien élément(s), tous présents sur les sources exigées.")
        append("\n\n")
        append("Chacun est revérifié juste avant d'être effacé ; ceux qui auraient changé seront écartés.")
    },
    oui = "Supprimer",
    faire = alors,
)
