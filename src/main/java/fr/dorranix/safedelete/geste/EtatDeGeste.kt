package fr.dorranix.safedelete.geste

/**
 * Les états possibles du geste, choisis par [etatDeGeste].
 */
enum class EtatDeGeste { ATTEND_LE_SYSTEME, GROUPE, SUSPENDU, PRESENTE }
