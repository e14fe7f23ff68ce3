package fr.dorranix.attestation

/**
 * Un avis sur l'element [id], obtenu a l'instant [obtenuA].
 *
 * Generique (sans contrainte au-dela de `: Any`) : le registre ne sait rien de ce qui est
 * atteste. La verification de l'avis reste la responsabilite de l'appelant, le registre ne
 * connait que l'instant.
 */
class Avis<out A : Any>(val id: String, val avis: A, val obtenuA: Long)
