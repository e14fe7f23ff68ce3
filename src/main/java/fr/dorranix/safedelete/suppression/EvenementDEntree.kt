package fr.dorranix.safedelete.suppression

/**
 * Les faits qui font avancer le cycle d'une entrée ([CycleDEntree]).
 *
 * Il n'y a pas d'annulation d'un vol : [DEPART_REFUSE], décision de la voie, est le
 * seul verbe qui ramène un vol en attente.
 */
enum class EvenementDEntree {
    /** La pompe la prend : elle part sur la voie unitaire. */
    PRISE,
    /** La voie a refusé le départ : elle redevient une attente ordinaire. */
    DEPART_REFUSE,
    /** Le travail est allé à son terme, quel qu'en ait été le sort du fichier. */
    FIN_DE_TRAVAIL,
    /** Vidée de la file, ou refusée par une transition — jamais un vol, cf. [DEPART_REFUSE]. */
    ANNULATION,
}
