package fr.dorranix.neon

/**
 * Le sens porté par un bouton.
 */
enum class Sens {
    /** Aucun sens particulier. */
    NEUTRE,

    /** Aller de l'avant. */
    AFFIRMATIF,

    /** S'arrêter. */
    ARRET,
}
