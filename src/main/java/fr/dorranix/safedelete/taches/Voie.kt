package fr.dorranix.safedelete.taches

/**
 * La voie de travail où tourne une tâche ; AUCUNE quand elle n'en occupe
 * pas.
 */
enum class Voie { LONGUE, UNITE, VERDICTS, AUCUNE }
