package fr.dorranix.safedelete.suppression

/**
 * Les états du cycle d'UNE entrée dans la [File]. Une entrée naît
 * [EN_ATTENTE][EtatDEntree.EN_ATTENTE] ; la pompe la prend
 * ([PRISE][EvenementDEntree.PRISE]) et son travail part sur la voie unitaire. Un vol
 * finit [TRAITEE][EtatDEntree.TRAITEE], ou redevient une attente si la voie refuse
 * le départ.
 */
enum class EtatDEntree {
    /** Parquée, la pompe ne l'a pas encore prise. */
    EN_ATTENTE,

    /**
     * PRISE par la pompe : son travail est parti sur la voie UNITAIRE. Un vol ne
     * s'annule pas ; le seul chemin de retour vers l'attente est le REFUS EXPLICITE
     * du départ par la voie.
     */
    EN_VOL,

    /** TRAITÉE — le travail est allé à son terme, quel qu'en ait été le sort du fichier. */
    TRAITEE,

    /** ANNULÉE avant tout départ : vidée de la file, ou par le refus d'une transition. */
    ANNULEE,
}
