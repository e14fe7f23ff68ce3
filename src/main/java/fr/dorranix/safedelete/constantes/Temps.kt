package fr.dorranix.safedelete.constantes

/**
 * Time conversion factors. One day is 24 × 3 600 = 86 400 seconds.
 */
object Temps {
    /** Secondes dans une heure. */
    const val SECONDES_PAR_HEURE = 3_600L

    /** Heures dans une journée. */
    const val HEURES_PAR_JOUR = 24L
}
