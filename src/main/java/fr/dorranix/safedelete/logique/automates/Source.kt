package fr.dorranix.safedelete.logique.automates

/** D'où vient un [Evenement]. */
enum class Source {
    TÉLÉPHONE,
    SERVEUR,
    /**
     * PERSONNE covers the user's decisions: MIS_EN_FILE, FILE_VIDÉE and ABANDON.
     */
    PERSONNE,
    SYSTÈME,
    /**
     * NOUS marks this code's own steps: EXAMEN_COMMENCÉ, CONSERVÉ and SOUMIS_AU_SYSTÈME.
     */
    NOUS,
}
