package fr.dorranix.ecrans

/**
 * Décrit une donnée autosuffisante sous la forme d'une étiquette et d'une valeur concrète.
 */
public class Fait(
    public val nom: String,
    public val valeur: String,
    public val ton: Ton = Ton.NEUTRE,
)
