package fr.dorranix.ecrans

/**
 * Signale l'annulation d'une fenêtre.
 */
internal data object AnnulerLaFenetre
