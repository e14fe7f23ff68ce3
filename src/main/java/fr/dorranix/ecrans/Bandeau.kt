package fr.dorranix.ecrans

/**
 * Décrit un bandeau sans choisir sa présentation Compose.
 */
public class Bandeau(public val texte: String, public val grave: Boolean)
