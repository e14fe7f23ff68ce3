package fr.dorranix.safedelete.travaux

/**
 * Ce qu'il faut faire une fois un travail long terminé.
 *
 * Seul le scan appelle une suite : arrêté, on vide le tampon ; achevé, on
 * complète. Tout autre travail, ou un scan écourté, ne demande rien.
 */
fun apresUnTravailLong(
    nomDuTravail: String,
    etat: EtatDeTravail?,
    nomDuScan: String,
): ApresUnTravailLong = when {
    // Checked first, so a job not named like the scan asks for nothing, whatever its state.
    nomDuTravail != nomDuScan -> ApresUnTravailLong.RIEN
    etat == EtatDeTravail.ARRETE -> ApresUnTravailLong.VIDER_LE_TAMPON
    etat == EtatDeTravail.ECOURTE -> ApresUnTravailLong.RIEN
    // A null state reaches the else branch and asks nothing.
    etat == EtatDeTravail.ACHEVE -> ApresUnTravailLong.COMPLETER
    else -> ApresUnTravailLong.RIEN
}
