package fr.dorranix.inventaire

import org.json.JSONException

/** Le rangement d'une collection. [relire] rend les entrées **et** le repère `reconstruitA` ; [ranger] reçoit le
 *  même repère pour le ranger avec les entrées. */
interface Rangement<T : Any> {
    /** [reconstruitA] ne change qu'avec une reconstruction : les mutations seules rangent la valeur en cours. */
    @Throws(JSONException::class)
    fun ranger(entrees: List<Entree<T>>, reconstruitA: Long): Boolean
    /**
     * Must return the reconstruitA last given to ranger, so that reprendre can tell an unchanged
     * state from a changed one.
     */
    fun relire(): Reprise<T>

    companion object {
        /** Le rangement qui ne garde rien. */
        fun <T : Any> aucun(): Rangement<T> = object : Rangement<T> {
            override fun ranger(entrees: List<Entree<T>>, reconstruitA: Long) = true
            // Always empty with instant 0, matching a fresh inventory, so reprendre publishes
            // nothing then.
            override fun relire() = Reprise<T>(emptyList(), reconstruitA = 0)
        }
    }
}
