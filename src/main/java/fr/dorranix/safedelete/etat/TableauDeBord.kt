/*
 * Builds the dashboard as an ordered list of six sections: Android permissions, server, security
 * policy, local scan, last examination and running work. Each section holds Mesure lines that pair
 * a label and display text with a Sante colour and an optional remedy. Most values are read from
 * the Statut receiver, and the caller passes in the counts and policy figures. The etat() snapshot
 * is taken once and feeds both the policy-read check and the long-lane line. An empty remedy
 * string means the line needs no action.
 */
package fr.dorranix.safedelete.etat

import fr.dorranix.safedelete.format.Duree
import fr.dorranix.safedelete.format.Taille

/**
 * Le tableau de bord : ce qui est mesuré, regroupé par section.
 *
 * Chaque mesure porte une santé et un remède : la santé règle si la ligne doit
 * ALERTER, et le remède dit QUOI FAIRE POUR SORTIR du cas.
 */
fun Statut.tableauDeBord(
    banni: String?,
    taches: Int,
    attendentLUtilisateur: Int,
    sources: Int,
    copiesMinimum: Int?,
    ageMaxScan: Int,
    redondanceSuffisante: Boolean?,
): List<Section> = buildList {
    // Read once so that the policy section and the running-work section see the same snapshot of
    // politiqueLue and voieLongue.
    val etat = etat()
    // L'accès aux médias : sans lui, tout le reste est inerte.
    add(
        Section(
            titre = "LES AUTORISATIONS ANDROID",
            mesures = listOf(
                Mesure(
                    "Photos et vidéos",
                    if (accesMedias) "accordé" else "REFUSÉ",
                    if (accesMedias) Sante.VERT else Sante.ROUGE,
                    remede = if (accesMedias) "" else "sans ça, il n'y a rien à lire.",
                ),
                Mesure(
                    "Localisation des médias",
                    if (localisationLisible) "accordé" else "REFUSÉ",
                    if (localisationLisible) Sante.VERT else Sante.ROUGE,
                    remede = if (localisationLisible) ""
                    else "les photos géolocalisées ne pourront jamais être prouvées.",
                ),
                Mesure(
                    "Suppression des médias",
                    "autorité limitée",
                    Sante.VERT,
                    remede = "Android confirme chaque lot et n'accorde que ses médias.",
                ),
                Mesure(
                    "Notifications",
                    if (notifications) "accordées" else "non accordées",
                    if (notifications) Sante.VERT else Sante.ORANGE,
                    remede = if (notifications) ""
                    else "un travail long tournera sans se montrer.",
                ),
            ),
        ),
    )
    // A blank api address or key turns the line red. The key is shown only by its first six
    // characters. A null banni means this version is accepted; otherwise banni's own text becomes
    // the remedy.
    add(
        Section(
            titre = "LE SERVEUR",
            mesures = listOf(
                Mesure(
                    "Adresse",
                    api.ifBlank { "manquante" },
                    if (api.isBlank()) Sante.ROUGE else Sante.VERT,
                ),
                Mesure(
                    "Clé de cet appareil",
                    if (cle.isNotBlank()) "posée (${cle.take(6)}…)" else "manquante",
                    if (cle.isBlank()) Sante.ROUGE else Sante.VERT,
                    remede = if (cle.isBlank()) "" else "elle ne sert qu'à LIRE.",
                ),
                Mesure(
                    "Version de l'application",
                    if (banni == null) "acceptée" else "BANNIE",
                    if (banni == null) Sante.VERT else Sante.ROUGE,
                    remede = banni ?: "",
                ),
            ),
        ),
    )
    add(
        Section(
            titre = "LA POLITIQUE DE SÉCURITÉ",
            mesures = listOf(
                when {
                    // Checked first so that politiqueApprouvee is not reported as approved or
                    // refused before the policy has been read.
                    !etat.politiqueLue -> Mesure(
                        "Approbation", "politique non lue", Sante.ROUGE,
                        remede = "« Rafraîchir la liste » l'interroge.",
                    )
                    // This is the only Mesure in the list built with a fourth positional argument,
                    // dateApprobation, instead of a named remedy.
                    politiqueApprouvee -> Mesure(
                        "Approbation", "approuvée", Sante.VERT, dateApprobation,
                    )
                    else -> Mesure(
                        "Approbation", "NON approuvée", Sante.ROUGE,
                        remede = "aucune suppression n'est possible.",
                    )
                },
                Mesure(
                    "Sources exigées",
                    if (sources > 0) "$sources" else "—",
                    if (sources > 0) Sante.NEUTRE else Sante.ROUGE,
                ),
                Mesure(
                    "Copies minimum",
                    copiesMinimum?.takeIf { it > 0 }?.toString() ?: "—",
                    when {
                        // When copiesMinimum is null, the line is neutral and its remedy says the
                        // policy is unread. Two or more copies shows green, and anything else
                        // shows orange. For example, 1 shows "1" in orange. 0 or a negative value
                        // shows "—" and is still orange, because takeIf hides values below 1 from
                        // the text but not from the colour.
                        copiesMinimum == null -> Sante.NEUTRE
                        copiesMinimum >= 2 -> Sante.VERT
                        else -> Sante.ORANGE
                    },
                    remede = when {
                        copiesMinimum == null -> "la politique n'a pas encore été lue."
                        copiesMinimum >= 2 -> ""
                        else -> "une seule preuve suffit : un système erroné ne sera contredit par personne."
                    },
                ),
                Mesure(
                    "Redondance des sources",
                    when (redondanceSuffisante) {
                        // The three-state Boolean keeps "unknown" (neutral) apart from "single
                        // point" (orange). Only false produces a remedy.
                        null -> "inconnue"
                        true -> "suffisante"
                        false -> "point unique"
                    },
                    when (redondanceSuffisante) {
                        null -> Sante.NEUTRE
                        true -> Sante.VERT
                        false -> Sante.ORANGE
                    },
                    remede = if (redondanceSuffisante == false)
                        "toutes les sources tiennent au même crawler ou au même backend." else "",
                ),
                Mesure(
                    "Fraîcheur exigée du scan distant",
                    if (ageMaxScan > 0) Duree.lisible(ageMaxScan) else "—",
                ),
            ),
        ),
    )
    // A negative ageScanLocal means no scan exists and is red. A seuilFraicheur of 0 or less
    // disables the staleness check. For example, with a threshold of 3600 and an age of 5000, the
    // line turns orange and the remedy quotes Duree.lisible(3600).
    val santeScan = when {
        ageScanLocal < 0 -> Sante.ROUGE
        seuilFraicheur > 0 && ageScanLocal > seuilFraicheur -> Sante.ORANGE
        else -> Sante.VERT
    }
    // The age is converted with toInt() before going to Duree.lisible. The orange remedy reuses
    // santeScan, so it appears only in the stale case.
    add(
        Section(
            titre = "LE SCAN LOCAL",
            mesures = listOf(
                Mesure(
                    "Empreintes en magasin",
                    "$empreintesEnMagasin",
                    if (empreintesEnMagasin > 0) Sante.NEUTRE else Sante.ROUGE,
                    remede = if (empreintesEnMagasin > 0) ""
                    else "« Rescanner le téléphone » d'abord.",
                ),
                Mesure(
                    "Âge du dernier scan",
                    if (ageScanLocal < 0) "aucun scan"
                    else Duree.lisible(ageScanLocal.toInt()),
                    santeScan,
                    remede = if (santeScan == Sante.ORANGE)
                        "au-delà de ce que la politique demande (${Duree.lisible(seuilFraicheur)})." else "",
                ),
            ),
        ),
    )
    // A blank passeLe means no examination has run yet, which is orange rather than red. For the
    // deletable list, the summed sizes are appended only when positive. For example, three files
    // totalling 2048 give "3 — " followed by Taille.lisible(2048), while zero sizes give just "3".
    add(
        Section(
            titre = "LE DERNIER EXAMEN",
            mesures = listOf(
                Mesure(
                    "Heure",
                    passeLe.ifBlank { "aucun examen" },
                    if (passeLe.isBlank()) Sante.ORANGE else Sante.VERT,
                    remede = if (passeLe.isBlank()) "les listes ne sont pas encore faites." else "",
                ),
                Mesure(
                    "Listes",
                    if (listesCompletes) "complètes" else "PARTIELLES",
                    if (listesCompletes) Sante.VERT else Sante.ORANGE,
                    remede = when {
                        // Partial lists show progress only once a total is known. For example, 12
                        // done out of 40 reads "12/40 empreintes examinées". A total of 0 or less
                        // falls back to "count unknown".
                        listesCompletes -> ""
                        verdictsTotal > 0 -> "$verdictsFaits/$verdictsTotal empreintes examinées."
                        else -> "le compte n'est pas encore connu."
                    },
                ),
                Mesure(
                    "Supprimables",
                    "${supprimables.size}" +
                        supprimables.sumOf { it.taille }
                            .takeIf { it > 0 }?.let { " — ${Taille.lisible(it)}" }.orEmpty(),
                ),
                Mesure("Non sauvegardées", "${manquants.size}"),
                Mesure(
                    "Disparues",
                    "${disparues.size}",
                    if (disparues.isEmpty()) Sante.VERT else Sante.ROUGE,
                    remede = if (disparues.isEmpty()) ""
                    else "une sauvegarde les détenait et ne les détient plus.",
                ),
                Mesure(
                    "Indécises",
                    "${indecises.size}",
                    if (indecises.isEmpty()) Sante.VERT else Sante.ORANGE,
                    remede = if (indecises.isEmpty()) "" else "le système ne conclut pas.",
                ),
                Mesure(
                    "Perdues ailleurs",
                    "$disparitionsCouvertes",
                    if (disparitionsCouvertes == 0) Sante.VERT else Sante.ORANGE,
                    remede = if (disparitionsCouvertes == 0) ""
                    else "une sauvegarde en a perdu la copie ; le quorum tient sans elle, donc elles restent supprimables.",
                ),
            ),
        ),
    )
    // The when over VoieLongue has no else branch, so any new enum value will not compile until it
    // gets a label here. In both the SCAN and CAMPAGNE cases, avancementScan is used as the remedy
    // text.
    add(
        Section(
            titre = "CE QUI TOURNE",
            mesures = listOf(
                Mesure(
                    "Voie longue",
                    when (etat.voieLongue) {
                        VoieLongue.LIBRE -> "libre"
                        VoieLongue.SCAN -> "scan local"
                        VoieLongue.CAMPAGNE -> "suppression en masse"
                    },
                    Sante.NEUTRE,
                    remede = if (etat.voieLongue == VoieLongue.LIBRE) "" else avancementScan,
                ),
                Mesure("Relevé des verdicts", if (releveEnCours) "en cours" else "au repos"),
                Mesure("Suppressions en file", "${fileDAttente.size}"),
                Mesure("Tâches", "$taches",
                    if (attendentLUtilisateur == 0) Sante.NEUTRE else Sante.ORANGE,
                    remede = if (attendentLUtilisateur == 0) ""
                    else "$attendentLUtilisateur n'avancera(ont) pas sans vous — voir « Tâches ».",
                ),
            ),
        ),
    )
}
