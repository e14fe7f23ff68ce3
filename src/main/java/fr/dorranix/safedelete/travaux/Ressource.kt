package fr.dorranix.safedelete.travaux

/**
 * Ce que deux opérations ne peuvent tenir en même temps sans se gêner.
 */
enum class Ressource(val libelle: String) {
    /** L'inventaire local. */
    INVENTAIRE("l'inventaire local"),

    /** La table des verdicts. */
    VERDICTS("les verdicts"),

    /** La médiathèque elle-même. */
    MEDIATHEQUE("la médiathèque"),
}
