package fr.dorranix.sommes

/** Aucune somme n'est donnée, ou une somme est celle d'un contenu dégénéré. */
public class SommeDegeneree(message: String) : Exception(message)
