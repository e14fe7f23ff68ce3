package fr.dorranix.safedelete.logique.automates

/**
 * Ce qui fait passer un média d'un état à l'autre, avec sa [source].
 */
enum class Evenement(val source: Source) {

    // ----- Observations -----
    LOT_PUBLIÉ(Source.TÉLÉPHONE),
    /**
     * The only event that leaves HORS_D_ATTEINTE, and it also resets VERDICT_RENDU and AUTORISÉ to
     * INCONNU.
     */
    SCAN_ACHEVÉ(Source.TÉLÉPHONE),
    /**
     * Accepted only from À_VÉRIFIER.
     */
    VERDICT_REÇU(Source.SERVEUR),

    // ----- Décisions -----
    MIS_EN_FILE(Source.PERSONNE),
    FILE_VIDÉE(Source.PERSONNE),
    ABANDON(Source.PERSONNE),   // changement d'approbation, arrêt

    // ----- Nos faits -----
    EXAMEN_COMMENCÉ(Source.NOUS),
    CONSERVÉ(Source.NOUS),
    /**
     * Marked NOUS although it leads to SOUMIS, where the system's reply is awaited.
     */
    SOUMIS_AU_SYSTÈME(Source.NOUS),

    // ----- Faits rendus par le système -----
    EFFACÉ(Source.SYSTÈME),
    CONFIRMATION_REQUISE(Source.SYSTÈME),
    DROIT_DÉJÀ_VAIN(Source.SYSTÈME),   // le droit était accordé et ça échoue encore

    /**
     * Leads to AUTORISÉ, never straight to EFFACÉE. EFFACÉ is reached only from EN_TRAITEMENT.
     */
    ACCORD_DU_SYSTÈME(Source.SYSTÈME),
    REFUS_DU_SYSTÈME(Source.SYSTÈME),
}
