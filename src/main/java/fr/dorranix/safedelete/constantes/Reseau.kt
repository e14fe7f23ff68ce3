package fr.dorranix.safedelete.constantes

/**
 * Network constants. The retry delay is in seconds, so 60 means one minute.
 */
object Reseau {
    /**
     * Délai local de nouvelle tentative après échec réseau, en secondes.
     */
    const val RETRY_APRES_S = 60L
}
