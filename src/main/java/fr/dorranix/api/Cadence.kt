package fr.dorranix.api

/**
 * Donne la cadence des requêtes.
 *
 * Deux facteurs limitent l'émission :
 * - un départ toutes les [ecartMinimalMs] ms au plus ;
 * - zéro départ tant que l'appel précédent est en vol, jusqu'à
 * [plafondEnVolMs] ms où l'on présume qu'il a disparu.
 *
 * Chaque départ est identifié par une [Prise] : [prendre] la mémorise,
 * [rendre] ne libère que sur la prise en vol, ce qui rend le relâché
 * idempotent et inerte s'il ne correspond à aucun départ.
 *
 * [prendre] est non bloquant et atomique (synchronized).
 *
 * @param ecartMinimalMs plancher entre deux départs, en millisecondes.
 * @param plafondEnVolMs au-delà, l'appel en vol est présumé disparu.
 */
public class Cadence(
    private val ecartMinimalMs: Long = 2000L,
    private val plafondEnVolMs: Long = 60_000L,
) {

    init {
        require(ecartMinimalMs >= 0) { "l'écart minimal ne peut pas être négatif" }
        require(plafondEnVolMs >= 0) { "le plafond en vol ne peut pas être négatif" }
    }

    /** Identité d'un départ ; opaque, égalité par identité. */
    public class Prise

    private data class EnVol(val prise: Prise, val depart: Long)

    private var enVol: EnVol? = null
    private var dernierDepart: Long? = null
    private val verrou = Any()

    /**
     * Donne le droit de départ si rien ne bloque à l'instant [maintenant]
     * (ms), sinon null. La prise à rendre à [rendre] identifie le départ
     * accordé.
     */
    public fun prendre(maintenant: Long): Prise? {
        synchronized(verrou) {
            // Busy only while the in-flight call is at most plafondEnVolMs old. Past that it is
            // presumed gone, and a new departure replaces it.
            val occupé = enVol?.let { age(maintenant, it.depart) <= plafondEnVolMs }
                ?: false
            if (occupé) return null
            // The gap is measured from the last departure, even if rendre already ran. With ecart
            // 2000 and the last departure at 1000, prendre(2500) gets null and prendre(3000)
            // succeeds.
            dernierDepart?.let { dernier ->
                if (age(maintenant, dernier) < ecartMinimalMs) return null
            }
            return Prise().also {
                enVol = EnVol(it, maintenant)
                dernierDepart = maintenant
            }
        }
    }

    /**
     * Libère l'appel en vol — à poser quoi qu'il advienne de l'appel, succès
     * ou échec. Ne libère que si [prise] est celle de l'appel en vol : un
     * appel déjà remplacé par le plafond n'efface pas son successeur. N'est
     * pas une réservation : le prochain départ attend toujours l'écart minimal
     * depuis le précédent. Rend true si la libération a eu lieu.
     */
    public fun rendre(prise: Prise): Boolean {
        synchronized(verrou) {
            // Compared by identity, so a prise whose call was replaced after the ceiling returns
            // false and leaves its successor in flight.
            if (enVol?.prise === prise) {
                enVol = null
                return true
            }
            return false
        }
    }

    /** Âge de [depuis] vu de [maintenant], saturé ; tolère un saut d'horloge. */
    private fun age(maintenant: Long, depuis: Long): Long = when {
        // A clock that moved backwards counts as age 0, so it still blocks.
        maintenant < depuis -> 0L
        // The subtraction overflowed, so the age saturates and counts as very old.
        maintenant - depuis < 0 -> Long.MAX_VALUE
        else -> maintenant - depuis
    }
}
