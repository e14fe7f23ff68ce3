package fr.dorranix.safedelete.verdicts

import fr.dorranix.safedelete.modele.Media
import org.json.JSONObject

/**
 * Le port de RÉCEPTION d'une réponse de lot, avec les médias concernés.
 */
interface ReceptionDeLot {
    /**
     * Receives one whole batch response together with the media, grouped under string keys.
     */
    fun recevoir(reponse: JSONObject, medias: Map<String, List<Media>>)
}
