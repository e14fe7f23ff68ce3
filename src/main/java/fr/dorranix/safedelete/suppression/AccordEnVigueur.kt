package fr.dorranix.safedelete.suppression

import fr.dorranix.safedelete.politique.EmpreinteApprouvee

/** L'empreinte approuvée sur laquelle se fonde la suppression. */
fun interface AccordEnVigueur {
    /**
     * Nullable, while effacer requires a non-null EmpreinteApprouvee, so callers must handle null first.
     */
    fun empreinteApprouvee(): EmpreinteApprouvee?
}
