package fr.dorranix.safedelete.travaux

/**
 * L'issue d'un lancement de travail long.
 */
enum class Depart {
    /**
     * demarrer returned true without throwing; the work's body has not necessarily begun.
     */
    LANCE,

    /** La voie est déjà prise. Le service porteur n'a pas été appelé. */
    VOIE_OCCUPEE,

    /** Le manifeste et la classe ne désignent pas le même service. */
    SERVICE_INTROUVABLE,

    /** Android a refusé de démarrer le service. */
    REFUSE_PAR_ANDROID,
}
