package fr.dorranix.safedelete.constantes

/**
 * This is fixed for each deployment. It is not meant to be a user setting.
 */
object Distribution {
    /**
     * Dépôt de publication — propriété du déploiement, pas un réglage.
     */
    const val DEPOT = "https://depot.example/safedelete/"
}
