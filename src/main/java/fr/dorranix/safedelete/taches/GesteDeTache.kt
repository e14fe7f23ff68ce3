package fr.dorranix.safedelete.taches

/**
 * Un geste qu'une tâche autorise, avec le libellé affiché sur son bouton.
 */
enum class GesteDeTache(val libelle: String) {
    /**
     * Each label is shown as-is on the button, so editing it changes visible text.
     */
    ARRETER("Arrêter"),

    ANNULER("Annuler"),

    AUTORISER("Autoriser maintenant"),

    ABANDONNER("Abandonner"),

    VIDER("Vider la file"),

    /** Accepte la nouvelle politique et poursuit la tâche. */
    POURSUIVRE("Continuer sous la nouvelle politique"),

    /** Refuse la nouvelle politique. */
    REFUSER("Refuser cette politique"),
}
