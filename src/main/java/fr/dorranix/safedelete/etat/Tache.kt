package fr.dorranix.safedelete.etat

/** Qui tient le travail en cours. */
enum class Tache { AUCUNE, VERDICTS, CAMPAGNE }
