package fr.dorranix.ecrans

/**
 * Ce qu'un écran montre sur un placard: surtitre, titre, texte et ses plaques.
 */
class Placard(
    val surtitre: String,
    val titre: String,
    val texte: String,
    val grave: Boolean = false,
    plaques: List<Plaque> = emptyList(),
    /** Un texte à recopier, s'il y en a un. */
    val aRecopier: String? = null,
    val note: String? = null,
) {
    /**
     * Exposed as copieFermee returns it. The parameter itself is not kept.
     */
    val plaques = plaques.copieFermee()
}
