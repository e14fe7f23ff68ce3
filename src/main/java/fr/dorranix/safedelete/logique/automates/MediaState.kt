package fr.dorranix.safedelete.logique.automates

/**
 * Les états d'un média dans le cycle décrit par [CYCLE_DU_MÉDIA].
 */
enum class MediaState {

    /**
     * Start state, and where every SCAN_ACHEVÉ leads back.
     */
    INCONNU,

    /** Publié au tampon, verdict pas encore reçu. */
    À_VÉRIFIER,

    /**
     * Hub state: CONSERVÉ, FILE_VIDÉE and ABANDON all return here.
     */
    VERDICT_RENDU,

    EN_FILE,

    /** Les contrôles ont commencé: la demande ne s'annule plus. */
    EN_TRAITEMENT,

    /** Le système exige une confirmation avant l'effacement. */
    AU_DÉPÔT,

    /**
     * Awaiting the system's answer. ACCORD_DU_SYSTÈME leads to AUTORISÉ, and REFUS_DU_SYSTÈME goes
     * back to AU_DÉPÔT.
     */
    SOUMIS,

    /** Le droit est obtenu; le média repasse quand même par les contrôles. */
    AUTORISÉ,

    /** Le droit était accordé et l'effacement échoue encore; seul un scan achevé en sort. */
    HORS_D_ATTEINTE,

    /** État terminal. */
    EFFACÉE,
}
