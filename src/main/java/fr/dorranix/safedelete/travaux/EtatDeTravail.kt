package fr.dorranix.safedelete.travaux

/** Où en est le cycle de vie d'un travail. */
enum class EtatDeTravail {
    /** Le travail est déposé ; le corps n'a pas commencé. */
    DEPOSE,

    /** Le corps court. */
    EN_COURS,

    /** Une ressource est tenue ailleurs ; le travail attend qu'elle se libère. */
    ATTEND_VERROU,

    /** Le corps est allé au bout. */
    ACHEVE,

    /** Arrêt DEMANDÉ et HONORÉ à une frontière : ce qui est fait est fait. */
    ARRETE,

    /**
     * Le corps a renoncé AVANT d'aboutir. Distinct de [ARRETE] (l'arrêt a été DEMANDÉ) et de
     * [ECHOUE] (quelque chose a LEVÉ) : rien n'est faussé — mais rien n'est complet non plus.
     */
    ECOURTE,

    /** Le corps a levé, ou le service n'a pas démarré. */
    ECHOUE,
}
