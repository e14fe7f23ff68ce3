package fr.dorranix.attestation

/**
 * Resultat de la verification : l'element de depart accompagne de sa [Attestation]. La cle et ses
 * donnees restent portees par [element], l'appelant n'a pas a rejoindre.
 */
class Etat<out T>(val element: T, val attestation: Attestation) {

    /** Vrai si l'oracle atteste ce que porte cet etat. */
    val atteste: Boolean get() = attestation == Attestation.ATTESTE

    /** Vrai si l'oracle n'a pas rendu de jugement (elements sans cle, ou oracle muet). */
    val incertain: Boolean get() = attestation == Attestation.INCONNU
}
