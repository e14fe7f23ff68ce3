package fr.dorranix.safedelete.travaux

/**
 * L'issue d'une demande de réservation : faite, ou refusée pour l'instant.
 */
sealed interface Tentative<out T> {
    data class Fait<T>(
        val valeur: T,
    ) : Tentative<T>

    /**
     * Le refus nomme chaque ressource manquante et qui la tient.
     */
    data class PasMaintenant(
        val manquants: Map<Ressource, String>,
    ) : Tentative<Nothing> {
        /**
         * With INVENTAIRE held by "a", this gives "l'inventaire local (a)". Pairs join with
         * commas, and an empty map gives "".
         */
        override fun toString() = manquants.entries.joinToString(", ") { (r, qui) -> "${r.libelle} ($qui)" }
    }
}
