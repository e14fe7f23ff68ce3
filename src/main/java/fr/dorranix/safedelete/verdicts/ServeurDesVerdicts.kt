package fr.dorranix.safedelete.verdicts

import fr.dorranix.safedelete.modele.Media
import org.json.JSONObject

/**
 * Accès au serveur des verdicts.
 */
interface ServeurDesVerdicts {
    /** Lot de verdicts pour des empreintes, avec la politique appliquée. */
    fun interroger(lot: List<Media>): JSONObject

    /** Politique courante — `{"politique":{…}}`. */
    fun politique(): JSONObject
}
