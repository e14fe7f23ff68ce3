package fr.dorranix.safedelete.vues.commun.libelles

import fr.dorranix.safedelete.format.Taille

/**
 * La conclusion d'une liste : rien si elle n'est pas vide ; vide et jamais
 * examinée, on le dit ; sinon le texte [vide].
 */
fun conclusionDeListe(passeLe: String, estVide: Boolean, vide: String): String = when {
    // A non-empty list gets an empty conclusion, so callers can append the result unconditionally.
    !estVide -> ""
    // A blank passeLe means no examination has run yet, so an empty list proves nothing. Both
    // messages start with a newline so they sit below the list.
    passeLe.isBlank() ->
        "\nAUCUN EXAMEN N'A ENCORE EU LIEU — cette liste n'est pas vide, elle n'est pas encore faite. " +
            "« Rafraîchir la liste » interroge le serveur."
    else -> "\n$vide"
}

/** Le poids d'une liste, d'un seul coup d'œil. */
fun poidsDeListe(tailles: List<Long>): String =
    if (tailles.isEmpty()) "" else " — ${Taille.lisible(tailles.sum())}"

/** Le motif du serveur en mots lisibles ; un motif inconnu reste tel quel. */
fun explication(motif: String): String = when (motif) {
    "non_sauvegarde" -> "jamais vu sur vos sauvegardes"
    "en_sursis" -> "trop récent pour conclure — le téléversement a encore du temps"
    "type_non_calcule" -> "la sauvegarde n'a pas calculé ce type de condensat"
    "condensat_refuse" -> "lecture douteuse : à vérifier avant tout"
    "sans_verdict" -> "le serveur n'a rien dit sur ce fichier"
    "disparition" -> "ÉTAIT sauvegardé et ne l'est plus — à re-téléverser"
    "preuve_insuffisante" -> "on ne sait pas : la preuve manque ou a vieilli, relancer un scan"
    else -> motif
}

/** L'état d'une source en mots lisibles ; un état inconnu reste tel quel. */
fun etatLisible(etat: String): String = when (etat) {
    "absent" -> "absent"
    "detenu" -> "détenu ✓"
    "type_absent" -> "condensat de ce type non relevé"
    "disparu" -> "disparu de cette source"
    "inconnu" -> "inconnu — aucun scan concluant"
    else -> etat
}
