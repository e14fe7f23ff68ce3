package fr.dorranix.safedelete.travaux

/**
 * Qui pose un verrou, tel qu'il s'affiche quand on l'attend.
 */
class Tenant(
    val libelle: String,
) {
    /**
     * String templates show the holder by its label, as users see it.
     */
    override fun toString() = libelle
}
