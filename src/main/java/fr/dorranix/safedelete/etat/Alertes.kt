/*
 * Builds the list of warnings shown to the user from the state's flags (media access, location,
 * settings, policy, scan in progress) and from the counts passed in. Each check adds at most one
 * Alerte, in a fixed order, so the list keeps the order of the code below. An empty list means
 * there is nothing to report. Only the media access, settings and policy alerts carry a Cause.
 */
package fr.dorranix.safedelete.etat

/**
 * Les avertissements qui se déduisent de l'état de l'application et des nombres donnés.
 */
fun Etat.alertes(
    banni: String?,
    disparues: Int,
    tachesQuiAttendent: Int,
    ageScanLocal: Long,
    seuilFraicheur: Int,
    impossibles: Int = 0,
): List<Alerte> = buildList {
    // A count of zero or below adds nothing, and the default of 0 lets callers leave this count
    // out.
    if (impossibles > 0) add(
        Alerte(
            Alerte.Niveau.AVERTISSEMENT,
            "$impossibles fichier(s) hors d'atteinte de l'application",
            "le droit d'écriture a été accordé et l'effacement échoue quand même — ils resteront listés. Supprimez-les depuis la galerie.",
        ),
    )
    // Any non-null value raises the error, even an empty one. Its text opens the advice sentence,
    // followed by the note that deletions will fail.
    if (banni != null) add(
        Alerte(
            Alerte.Niveau.ERREUR, "Cette version de l'application est bannie par le serveur",
            "$banni. Les suppressions échoueront tant qu'elle n'est pas mise à jour.",
        ),
    )
    // Only this ERREUR and the settings and policy ones carry a Cause. The location error has
    // none.
    if (!accesMedias) add(
        Alerte(
            Alerte.Niveau.ERREUR, "Sans accès aux photos et vidéos, il n'y a rien à lire",
            "voir « Réglages » pour l'accorder.", Cause.ACCES_MEDIAS,
        ),
    )
    // Sans la localisation, l'empreinte des photos géolocalisées est toujours fausse.
    if (!localisationLisible) add(
        Alerte(
            Alerte.Niveau.ERREUR, "Les photos géolocalisées ne peuvent pas être vérifiées",
            "l'accès à la localisation des médias est refusé : leur empreinte sera toujours fausse, et elles resteront « jamais vues sur vos sauvegardes » quoi qu'il arrive. Voir « Réglages » pour l'accorder.",
        ),
    )
    // The policy is only checked once settings are complete, so at most one of these two errors
    // appears. The advice depends on whether the policy has been read.
    if (!reglagesComplets) add(
        Alerte(
            Alerte.Niveau.ERREUR, "L'adresse de l'API ou la clé de cet appareil manque",
            "voir « Réglages ».", Cause.REGLAGES,
        ),
    )
    else if (!politiqueApprouvee) add(
        Alerte(
            Alerte.Niveau.ERREUR, "La politique de sécurité n'est pas approuvée sur cet appareil",
            if (politiqueLue) "aucune suppression n'est possible. Voir « Politique »." else "elle n'a pas encore été lue. « Rafraîchir la liste » l'interroge.", Cause.POLITIQUE,
        ),
    )
    // As with the other counts, zero or a negative number raises no warning.
    if (disparues > 0) add(
        Alerte(
            Alerte.Niveau.AVERTISSEMENT, "$disparues fichier(s) qu'une sauvegarde détenait et ne détient plus",
            "voir le filtre « Disparues ». Ce n'est pas un problème de fichier.",
        ),
    )
    if (tachesQuiAttendent > 0) add(
        Alerte(
            Alerte.Niveau.AVERTISSEMENT, "$tachesQuiAttendent tâche(s) n'avanceront pas sans vous", "voir « Tâches ».",
        ),
    )
    // Un âge négatif ou un seuil nul ne déclenche rien.
    if (ageScanLocal >= 0 && seuilFraicheur > 0 && ageScanLocal > seuilFraicheur) add(
        Alerte(
            Alerte.Niveau.AVERTISSEMENT, "Le scan local est plus vieux que ce que la politique demande",
            if (scan) "le scan en cours le remet à jour ; il n'est pas fini." else "« Rescanner le téléphone » le remet à jour.",
        ),
    )
}
