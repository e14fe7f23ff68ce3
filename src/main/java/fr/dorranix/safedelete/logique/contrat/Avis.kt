package fr.dorranix.safedelete.logique.contrat

/** Ce que le serveur a répondu quand on lui a demandé son avis. */
sealed interface Avis {
    /** Le serveur a sauvegardé ce fichier, selon la politique dont on donne l'empreinte. */
    data class Sauvegardé(val empreintePolitique: String) : Avis

    /** Le serveur ne conserve PAS ce fichier ailleurs : l'effacer est exclu. */
    data object Absent : Avis

    /** Le serveur n'a pas pu répondre : on ne sait pas → on ne supprime pas. */
    data class Muet(val motif: String) : Avis
}
