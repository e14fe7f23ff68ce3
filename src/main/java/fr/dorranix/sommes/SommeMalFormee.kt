package fr.dorranix.sommes

/**
 * Une somme refusée à la composition d'une clé : nom d'algorithme mal formé, répété ou inconnu, ou valeur qui n'a pas la forme d'une somme de cet algorithme.
 */
public class SommeMalFormee(message: String) : Exception(message)
