package fr.dorranix.safedelete.etat

/**
 * Ce qui mène à ce qui lève une [Alerte].
 */
enum class Cause { ACCES_MEDIAS, REGLAGES, POLITIQUE }
