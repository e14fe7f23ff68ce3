package fr.dorranix.safedelete.verdicts

/**
 * Le cliquet des départs vers l'API : tant qu'il est suspendu, il ne permet aucun
 * départ.
 */
class PompeDeVerdicts {

    /**
     * Volatile so that a suspension set on one thread is visible to the thread that calls
     * permetUnDepart.
     */
    @Volatile
    private var suspendue = false

    /** Plus de départ jusqu'à [reprendre]. */
    fun suspendre() {
        suspendue = true
    }

    /** Les départs peuvent reprendre. */
    fun reprendre() {
        suspendue = false
    }

    fun permetUnDepart(): Boolean = !suspendue
}
