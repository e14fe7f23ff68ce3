package fr.dorranix.safedelete.vues.commun.rythme

/** Agitation level derived from the intensity of a [Rythme]. */
enum class Agitation { CALME, VIF, BOMBARDEMENT }
