package fr.dorranix.safedelete.logique.contrat

import fr.dorranix.safedelete.logique.modele.Média

/** Un ordre d'effacement. Son constructeur est privé : on ne l'obtient QU'ICI. */
class Ordre private constructor(val prouvé: Prouvé) {
    val média: Média get() = prouvé.relu.média

    /**
     * A blank approved fingerprint never grants an order, even when the server's fingerprint is
     * also blank.
     */
    companion object {
        /**
         * C'est ici — et nulle part ailleurs — qu'un effacement est autorisé.
         *
         * @param approuvée l'empreinte de la politique approuvée par l'utilisateur.
         */
        fun statuer(prouvé: Prouvé, approuvée: String): Ordre? =
            if (approuvée.isNotBlank() && prouvé.empreintePolitique == approuvée) Ordre(prouvé) else null
    }
}
