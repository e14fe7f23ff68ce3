/*
 * Groups exclusive choices with a selected index, which is checked at construction against the
 * frozen copy of the list.
 */
package fr.dorranix.ecrans

/** Représente un ensemble de choix mutuellement exclusifs. */
public class GroupeDeChoix(
    public val etiquette: String,
    choix: List<Choix>,
    public val engage: Int,
    public val forme: Forme = Forme.TOUCHES,
) {
    public enum class Forme { TOUCHES, COMMUTATEUR }

    public val choix: List<Choix> = choix.copieFermee()

    init {
        // An empty list always fails here, since it has no valid index.
        require(engage in this.choix.indices) { "le rang engagé doit désigner un choix" }
    }
}
