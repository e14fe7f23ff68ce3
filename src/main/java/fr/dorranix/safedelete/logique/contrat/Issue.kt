package fr.dorranix.safedelete.logique.contrat

import fr.dorranix.safedelete.logique.modele.Média

/**
 * Conservé means nothing was deleted; the other two outcomes only come after the delete command
 * was given.
 */
sealed interface Issue {
    /**
     * Tout a été vérifié : l'app a effectivement effacé.
     */
    data class Effacé(val média: Média) : Issue

    /**
     * Le contrat s'est ARRÊTÉ avant la commande d'effacement : RIEN n'a été supprimé.
     */
    data class Conservé(val motif: String) : Issue

    /**
     * La commande d'effacement a été donnée, mais elle n'a rien effacé directement :
     * une confirmation est requise.
     */
    data class ConfirmationRequise(val média: Média) : Issue
}
