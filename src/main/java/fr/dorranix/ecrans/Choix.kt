package fr.dorranix.ecrans

/**
 * Décrit une action exclusive du domaine sans embarquer son composant visuel.
 */
public class Choix(
    /** Porte le libellé affiché à l'utilisateur. */
    public val libelle: String,
    public val garni: Boolean = true,
    public val choisir: () -> Unit
)
