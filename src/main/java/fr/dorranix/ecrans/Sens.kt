package fr.dorranix.ecrans

/** Le sens d'une commande. */
enum class Sens { NEUTRE, AFFIRMATIF, ARRET }
