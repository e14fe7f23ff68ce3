package fr.dorranix.safedelete.suppression

import fr.dorranix.safedelete.modele.Media
import org.json.JSONObject

/**
 * Ce que le serveur décide pour les médias qu'on lui soumet, livré comme JSON.
 */
fun interface AvisDuServeur {
    /**
     * The decision comes back as a raw JSONObject for the caller to read.
     */
    fun interroger(fraiches: List<Media>): JSONObject
}
