package fr.dorranix.safedelete.format

import java.util.Locale

/**
 * Tailles lisibles en français, en base 1024.
 */
object Taille {

    private const val KO = 1024L
    private const val MO = KO * 1024
    private const val GO = MO * 1024

    /** `lisible(2_411_724_800)` -> `"2,2 Go"`. */
    fun lisible(octets: Long): String {
        // Negative sizes print as "0 o".
        val o = octets.coerceAtLeast(0)
        val (valeur, unite) = when {
            o >= GO -> o.toDouble() / GO to "Go"
            o >= MO -> o.toDouble() / MO to "Mo"
            o >= KO -> o.toDouble() / KO to "Ko"
            else -> return "$o o"
        }
        // à 1023,5 Ko, l'arrondi afficherait "1024 Ko": on passe plutôt à l'unité suivante
        val (chiffre, libelle) = if (valeur >= 1023.5 && unite != "Go") {
            // Go has no larger unit, so a value near 1024 Go stays in Go. 1023.5 Ko becomes about
            // 1.0, printed "1,0 Mo".
            valeur / KO to (if (unite == "Ko") "Mo" else "Go")
        } else {
            valeur to unite
        }
        // une décimale sous 10, aucune au-delà
        return if (chiffre < 10) "%.1f %s".format(Locale.FRANCE, chiffre, libelle)
        else "%.0f %s".format(Locale.FRANCE, chiffre, libelle)
    }
}
