package fr.dorranix.safedelete.suppression

import org.json.JSONException

/**
 * Retire de l'inventaire les médias [partis].
 */
fun interface RetraitDeLInventaire {
    /**
     * Implementations may throw JSONException; the declaration lets Java callers catch it.
     */
    @Throws(JSONException::class)
    fun retirer(partis: Set<Long>)
}
