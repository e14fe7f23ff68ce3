/*
 * Three activity levels, in rising order, that Rythme.agitation picks from intensity.
 */
package fr.dorranix.rythme

enum class Agitation { CALME, VIF, BOMBARDEMENT }
