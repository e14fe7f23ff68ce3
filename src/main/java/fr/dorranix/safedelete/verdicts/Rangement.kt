package fr.dorranix.safedelete.verdicts

import fr.dorranix.safedelete.modele.Media

/** Une disparition SIGNALÉE : au moins une source dit « disparu ». */
val Verdict.signaleUneDisparition: Boolean
    get() = etats?.any { it.etat == "disparu" } ?: false

/**
 * Le rangement des verdicts en listes : les verdicts satisfaits sont supprimables, les
 * autres passent par le classement ; ceux au motif « disparition » forment aussi les
 * disparues.
 */
fun ranger(verdicts: Collection<Verdict>, grace: Long, debutLePlusAncien: Long?): Listes {
    // An empty batch returns the shared VIDES instance.
    if (verdicts.isEmpty()) return Listes.VIDES
    val supprimables = mutableListOf<Media>()
    val manques = mutableListOf<Pair<Media, String>>()
    val preuvesParMedia = HashMap<Long, List<EtatDeSource>?>(verdicts.size)
    for (verdict in verdicts) {
        // Keyed by media id. A later verdict for the same id overwrites the earlier states, while
        // both media stay in the lists.
        preuvesParMedia[verdict.media.id] = verdict.etats
        if (verdict.satisfaite) supprimables.add(verdict.media) else manques.add(verdict.media to verdict.motif)
    }
    // classer gets, for each media, the number of sources in state "detenu".
    val decoupe = classer(manques, grace, debutLePlusAncien) { preuves(preuvesParMedia[it.id]) }
    // Taken from manques regardless of how classer split them, so a disappeared media can also
    // appear in another list.
    val disparues = manques.filter { it.second == "disparition" }
    return Listes(
        supprimables = supprimables,
        manquants = decoupe.manquants,
        disparues = disparues,
        indecises = decoupe.indecises,
    )
}
