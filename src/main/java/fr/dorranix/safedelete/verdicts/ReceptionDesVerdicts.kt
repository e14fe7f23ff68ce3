package fr.dorranix.safedelete.verdicts

import fr.dorranix.safedelete.modele.Media
import org.json.JSONObject

/**
 * L'adaptateur de RÉCEPTION des verdicts : il range la réponse de lot dans le dépôt
 * partagé ([Verdicts]), y dépose les verdicts lus, et signale la réponse si l'un d'eux
 * porte une disparition.
 */
class ReceptionDesVerdicts(
    /** Appelé quand au moins un verdict reçu signale une disparition. */
    private val signaler: (reponse: JSONObject, medias: Map<String, List<Media>>) -> Unit,
) : ReceptionDeLot {

    override fun recevoir(reponse: JSONObject, medias: Map<String, List<Media>>) {
        // La réponse brute est rangée d'abord, avant les verdicts qui en sont lus.
        Verdicts.reponse = reponse
        val verdicts = lireLesVerdicts(reponse, medias)
        Verdicts.deposer(verdicts)
        // Des disparitions SIGNALÉES → on signale la réponse.
        if (verdicts.any { it.signaleUneDisparition }) signaler(reponse, medias)
    }
}
