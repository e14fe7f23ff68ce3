package fr.dorranix.safedelete.etat

/**
 * Un filtre de la liste, avec ce qu'il laisse faire.
 */
enum class Filtre(
    val nom: String,
    /**
     * Ce que ce filtre laisse faire quand il est actif.
     */
    val peutSupprimer: Boolean = false,
) {
    /**
     * Only this filter allows deletion; the other three keep the default false.
     */
    SUPPRIMABLES("Supprimables", peutSupprimer = true),
    NON_SAUVEGARDEES("Non sauvegardées"),
    DISPARUES("Disparues"),
    INDECISES("Indécises"),
}
