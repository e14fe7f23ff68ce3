package fr.dorranix.safedelete.etat

/** ce que la page fait après la demande d'accès aux médias */
enum class SuiteDeLaDemandeDesMedias {
    /**
     * The three possible outcomes once media access has been requested.
     */
    DEMARRER,
    RENDRE,
    REFUSER,
}
