package fr.dorranix.ordonnanceur

/**
 * Les états qu'une tâche traverse, rien de plus.
 */
enum class EtatDeTache {
    /** Reçue, attend qu'un processeur libre la prenne. */
    EN_ATTENTE,

    /** Un processeur l'a attrapée et la fait. */
    EN_COURS,

    /**
     * Après un échec : la tâche attend que son temps de recul soit écoulé avant de revenir en
     * attente, à moins d'être abandonnée.
     */
    EN_RECUL,

    /** Finie. */
    ABOUTIE,

    /** Définitivement abandonnée. */
    ABANDONNEE,
}
