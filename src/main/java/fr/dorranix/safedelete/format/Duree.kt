/*
 * Turns a count of seconds into French text by taking the largest unit in ECHELLE that fits, then
 * adding the next smaller unit only when its remainder is nonzero.
 */
package fr.dorranix.safedelete.format

/**
 * Durées lisibles en français: la plus grande unité atteinte, puis l'unité
 * suivante si elle n'est pas nulle.
 */
object Duree {

    private const val MINUTE = 60L
    private const val HEURE = 60L * MINUTE
    private const val JOUR = 24L * HEURE
    private const val SEMAINE = 7L * JOUR
    private const val MOIS = 30L * JOUR
    private const val AN = 365L * JOUR

    private val ECHELLE: List<Triple<Long, String, String>> = listOf(
        Triple(AN, "an", "ans"),
        Triple(MOIS, "mois", "mois"),
        Triple(SEMAINE, "semaine", "semaines"),
        Triple(JOUR, "jour", "jours"),
        Triple(HEURE, "h", "h"),
        Triple(MINUTE, "min", "min"),
    )

    /** Exemple: `lisible(9_300)` -> `"2 h 35 min"`. */
    fun lisible(secondes: Long): String {
        val total = secondes.coerceAtLeast(0)
        // Negative input is clamped to zero just before this check, so negatives get this phrase
        // too.
        if (total < MINUTE) return "moins d'une minute"

        // The guard above keeps total at least MINUTE, so this never yields -1; for example, 9_300
        // first fits HEURE, at idx 4.
        val idx = ECHELLE.indexOfFirst { total >= it.first }
        val (gros, singulier, pluriel) = ECHELLE[idx]
        val n = total / gros
        val premier = "$n ${if (n > 1) pluriel else singulier}"

        val suivant = ECHELLE.getOrNull(idx + 1) ?: return premier
        val (plus, sg, pl) = suivant
        // For 9_300 this is 9_300 % 3_600 = 2_100, then 2_100 / 60 = 35, giving "2 h 35 min".
        val reste = (total % gros) / plus
        if (reste == 0L) return premier
        return "$premier $reste ${if (reste > 1) pl else sg}"
    }

    fun lisible(secondes: Int): String = lisible(secondes.toLong())
}
