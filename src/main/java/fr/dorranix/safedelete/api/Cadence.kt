package fr.dorranix.safedelete.api

import java.util.concurrent.atomic.AtomicBoolean

/**
 * La cadence des appels réseau.
 *
 * Au-delà de l'étalement entre deux appels, un plafond libère une requête
 * restée sans réponse : sans lui, son drapeau resterait levé et plus aucun
 * départ ne serait permis.
 */
class Cadence(
    private val ecartMinimalMs: Long = 2_000,
    private val plafondEnVolMs: Long = 60_000,
) {
    @Volatile
    private var dernierDepart: Long? = null
    private val enVol = AtomicBoolean(false)

    /** Dit si l'on a le droit de partir, et note le départ le cas échéant. */
    @Synchronized
    fun peutPartir(maintenant: Long): Boolean {
        val dernier = dernierDepart
        // A request still in flight is released once the cap has passed since the last departure,
        // or if no departure was ever noted; otherwise the flag would block every later call.
        if (enVol.get() && (dernier == null || maintenant - dernier > plafondEnVolMs)) {
            enVol.set(false)
        }
        // The spacing check runs before the flag is taken, so a refusal here leaves the flag as it
        // was.
        if (dernier != null && maintenant - dernier < ecartMinimalMs) return false
        // Only one of two concurrent callers can flip the flag, so only one departs.
        if (!enVol.compareAndSet(false, true)) return false
        dernierDepart = maintenant
        return true
    }

    fun revenue() {
        enVol.set(false)
    }
}
