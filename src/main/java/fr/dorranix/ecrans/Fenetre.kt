/*
 * Holds the texts, direction and plaques of a modal decision as data.
 */
package fr.dorranix.ecrans

/**
 * Représente une décision modale sans langage visuel.
 */
public class Fenetre(
    public val surtitre: String,
    public val titre: String,
    public val texte: String,
    public val sens: Sens = Sens.AFFIRMATIF,
    plaques: List<Plaque> = emptyList(),
    public val annuler: String = "Annuler"
) {
    /**
     * A frozen copy, so later edits to the caller's list do not reach it.
     */
    public val plaques: List<Plaque> = plaques.copieFermee()
}
