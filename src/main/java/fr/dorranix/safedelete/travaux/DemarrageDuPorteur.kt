package fr.dorranix.safedelete.travaux

/**
 * Le démarrage d'un service de travaux.
 */
fun interface DemarrageDuPorteur {
    /** false = le service est introuvable. */
    fun demarrer(): Boolean
}
