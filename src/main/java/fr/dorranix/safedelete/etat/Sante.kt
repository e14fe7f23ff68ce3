package fr.dorranix.safedelete.etat

/**
 * Un avis sur ce qui a été observé, exprimé en couleur.
 */
enum class Sante { VERT, ORANGE, ROUGE, NEUTRE }
