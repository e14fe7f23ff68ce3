package fr.dorranix.ecrans

/**
 * Décrit une information concrète affichée dans un conteneur.
 */
public class Detail(
    /** Porte le texte affiché. */
    public val texte: String,
    public val ton: Ton = Ton.NEUTRE,
    public val retrait: Int = 0,
) {
    init {
        // A negative retrait throws IllegalArgumentException during construction; zero means no
        // indent.
        require(retrait >= 0) { "le retrait doit être positif ou nul" }
    }
}
