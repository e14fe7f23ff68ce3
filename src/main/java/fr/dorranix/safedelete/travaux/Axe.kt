package fr.dorranix.safedelete.travaux

/**
 * L'AXE sur lequel une réservation se décide.
 */
enum class Axe(val libelle: String) {
    SURETE("sûreté"),

    /**
     * COUT means only time or a network round trip is lost, never a true fact.
     */
    COUT("coût"),

    COHERENCE("cohérence"),
}
