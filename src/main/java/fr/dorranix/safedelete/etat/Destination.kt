package fr.dorranix.safedelete.etat

/**
 * Les endroits de l'application où l'on peut aller.
 */
enum class Destination { FICHIERS, TACHES, TABLEAU, POLITIQUE, REGLAGES }
