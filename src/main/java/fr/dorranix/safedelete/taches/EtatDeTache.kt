package fr.dorranix.safedelete.taches

/**
 * Où en est une tâche. Seul l'état [ATTEND_VOUS] réclame que vous agissiez.
 */
enum class EtatDeTache {
    /** La tâche est en train de s'exécuter. */
    EN_COURS,

    /** La tâche est acceptée mais pas encore lancée. */
    EN_ATTENTE,

    /** Une décision reste à prendre. */
    ATTEND_VOUS,
}
