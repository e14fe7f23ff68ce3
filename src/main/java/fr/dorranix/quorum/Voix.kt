package fr.dorranix.quorum

/**
 * Une voix exprimée lors d'un vote. Les trois sortes de voix sont comptées à
 * part : une voix incertaine n'est pas un « non ».
 */
public enum class Voix {
    /** Voix d'acceptation. */
    POUR,

    /** Voix de rejet. */
    CONTRE,

    /** Voix déclarée incertaine. */
    INCERTAINE,
}
