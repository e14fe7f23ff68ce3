package fr.dorranix.ecrans

/**
 * Signale l'annulation d'une fenêtre.
 */
private data object AnnulerLaFenetre
