package fr.dorranix.ecrans

/**
 * Décrit le contenu d'une feuille ou d'une vue détail.
 */
public class Feuille(
    public val apercu: Any? = null,
    public val titre: String,
    details: List<Detail> = emptyList(),
    plaques: List<Plaque> = emptyList(),
    public val note: String? = null,
) {
    /**
     * Both lists are snapshots, so changing the passed lists afterwards leaves this sheet
     * unchanged.
     */
    public val details: List<Detail> = details.copieFermee()
    public val plaques: List<Plaque> = plaques.copieFermee()
}
