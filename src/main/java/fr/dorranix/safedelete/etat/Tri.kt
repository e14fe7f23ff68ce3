/*
 * Sort orders, each carrying the short label shown to the user.
 */
package fr.dorranix.safedelete.etat

enum class Tri(val nom: String) { PLUS_GROS("Plus gros"), PLUS_RECENTS("Récents"), PLUS_ANCIENS("Anciens") }
