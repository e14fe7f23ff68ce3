package fr.dorranix.safedelete.etat

/** Sur quoi tourne la seule voie longue du moment. */
enum class VoieLongue { LIBRE, SCAN, CAMPAGNE }
