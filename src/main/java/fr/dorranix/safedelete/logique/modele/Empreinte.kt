package fr.dorranix.safedelete.logique.modele

/**
 * Une empreinte n'est pas interprétée ici : son algorithme dit ce qui la fabrique, sa valeur
 * est opaque.
 */
data class Empreinte(val algorithme: String, val valeur: String)
