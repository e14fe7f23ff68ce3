package fr.dorranix.safedelete.contrat

import android.os.SystemClock
import fr.dorranix.safedelete.verrous.Verrous
import fr.dorranix.verrous.Pris

/**
 * Le dernier rendu pris sur une transition, gardé pour que la même demande reçoive la même réponse.
 *
 * Un rendu n'est tenu que [VALIDITE_MS] après avoir été posé : au-delà, il est oublié à la lecture. La mémoire ne vit que le temps du processus.
 *
 * Son horloge compte depuis le démarrage et non selon l'heure : le repos de l'appareil s'y compte aussi.
 */
object Transitions {

    /** La durée pendant laquelle un rendu est tenu : deux jours. */
    const val VALIDITE_MS: Long = 24 * 60 * 60 * 1_000L * 2

    /** L'horloge dont la mémoire se sert, par défaut [SystemClock.elapsedRealtime]. */
    @Volatile
    var depuisLeDemarrage: () -> Long = { SystemClock.elapsedRealtime() }

    /** Les rendus gardés, par transition, derrière le verrou [Verrous.TRANSITIONS]. */
    private val rendus = HashMap<String, Rendu>()

    /** Ce qu'une transition a reçu comme jugement. */
    enum class Jugement { ACCEPTEE, REFUSEE }

    /** Un rendu, et l'heure de [depuisLeDemarrage] à laquelle il a été pris. */
    private class Rendu(val jugement: Jugement, val quand: Long)

    /**
     * The key is the two names joined by a space, so each ordered pair (de, vers) gets its own
     * render.
     */
    private fun cle(de: String, vers: String) = "$de $vers"

    /**
     * Le rendu déjà pris sur cette transition, ou `null` s'il n'y en a pas — ou plus : c'est-à-dire trop vieux pour être tenu.
     *
     * Une transition vers soi-même est toujours acceptée.
     */
    fun jugement(de: String, vers: String): Jugement? {
        // A transition to itself returns ACCEPTEE without reading the map, even if juger stored
        // REFUSEE for that pair.
        if (de == vers) return Jugement.ACCEPTEE
        // The clock is read before taking the lock, so time spent waiting for the lock does not
        // add to the age.
        val maintenant = depuisLeDemarrage()
        synchronized(Verrous.TRANSITIONS) {
            // Every path out of the block, including the early returns, goes through the finally
            // that invalidates this Pris.
            val pris = Pris.creer(Verrous.TRANSITIONS)
            try {
                val rendu = rendus[cle(de, vers)] ?: return null
                // Une heure de rendu à venir compte pour un âge nul ; une différence qui déborde, pour un âge sans fin.
                val age = if (maintenant <= rendu.quand) 0L else try {
                    // If the clock is replaced with one that gives negative times, the subtraction
                    // can overflow; that render then counts as expired.
                    Math.subtractExact(maintenant, rendu.quand)
                } catch (depasse: ArithmeticException) {
                    Long.MAX_VALUE
                }
                // The limit is inclusive: an age of exactly 172 800 000 ms still returns the
                // render.
                if (age <= VALIDITE_MS) return rendu.jugement
                // Expired renders are only removed here, when they are read; until then they stay
                // in the map.
                rendus.remove(cle(de, vers))
            } finally {
                pris.invalider()
            }
        }
        return null
    }

    /** Inscrit un rendu — le plus récent l'emporte. */
    fun juger(de: String, vers: String, jugement: Jugement) {
        synchronized(Verrous.TRANSITIONS) {
            val pris = Pris.creer(Verrous.TRANSITIONS)
            try {
                rendus[cle(de, vers)] = Rendu(jugement, depuisLeDemarrage())
            } finally {
                pris.invalider()
            }
        }
    }

    /** Le nombre de rendus gardés. */
    val taille: Int
        get() = synchronized(Verrous.TRANSITIONS) {
            val pris = Pris.creer(Verrous.TRANSITIONS)
            try {
                // This count includes expired renders that have not been read since they expired.
                rendus.size
            } finally {
                pris.invalider()
            }
        }

    /** Efface tous les rendus. */
    fun oublier() {
        synchronized(Verrous.TRANSITIONS) {
            val pris = Pris.creer(Verrous.TRANSITIONS)
            try {
                rendus.clear()
            } finally {
                pris.invalider()
            }
        }
    }
}
