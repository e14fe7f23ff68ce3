package fr.dorranix.safedelete.suppression

import fr.dorranix.sommes.Somme

/** L'empreinte approuvée sur laquelle se fonde la suppression. */
fun interface AccordEnVigueur {
    /**
     * Nullable, while effacer requires a non-null Somme, so callers must handle null first.
     */
    fun empreinteApprouvee(): Somme?
}
