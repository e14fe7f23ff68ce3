package fr.dorranix.safedelete.etat

import java.util.LinkedHashSet

/**
 * Gestes reportés, conservés dans leur ordre d'arrivée jusqu'à leur reprise.
 */
object Intentions {
    /**
     * Keeps arrival order; a gesture equal to one already pending is not added again, and reporter
     * then returns false.
     */
    private val reportees = LinkedHashSet<Geste>()

    /** Ajoute l'intention, seulement si le geste est rejouable. */
    fun reporter(geste: Geste): Boolean {
        synchronized(reportees) {
            // A gesture that cannot be replayed is refused with false.
            if (!geste.rejouable) return false
            return reportees.add(geste)
        }
    }

    /** Retire les intentions pour qu'elles ne soient reprises qu'une fois. */
    fun prendre(): List<Geste> =
        synchronized(reportees) {
            // Copy and clear under one lock, so each deferred gesture goes to exactly one caller
            // and none added meanwhile is lost.
            reportees.toList().also { reportees.clear() }
        }

    /** Indique si des intentions sont en attente. */
    val enAttente: Boolean
        get() = synchronized(reportees) { reportees.isNotEmpty() }

    /** Donne un instantané des intentions sans les retirer. */
    fun listees(): List<Geste> = synchronized(reportees) { reportees.toList() }

    /** Retire une intention. */
    fun abandonner(geste: Geste): Boolean = synchronized(reportees) { reportees.remove(geste) }

    /** Vide toutes les intentions en attente. */
    fun vider() = synchronized(reportees) { reportees.clear() }
}
