package fr.dorranix.safedelete.travaux

/**
 * Ce qui se passe IMMÉDIATEMENT après une opération longue.
 */
enum class ApresUnTravailLong {
    /** Laisser le magasin tel qu'il est. */
    RIEN,

    /** Vider le tampon, sans reconstruire. */
    VIDER_LE_TAMPON,

    /** Compléter le magasin. */
    COMPLETER,
}
