package fr.dorranix.quorum

/**
 * Un seuil de voix « pour » parmi un nombre de membres.
 *
 * @property membres le nombre de membres convoqués.
 * @property requis le nombre de voix « pour » nécessaires. Par défaut
 *   l'unanimité [membres] (cf. [parmi]).
 */
public class Quorum private constructor(
    public val membres: Int,
    public val requis: Int,
) {
    /**
     * Compte les voix données, sans rien vérifier de leur provenance.
     *
     * @throws ArithmeticException si un compteur dépasse la capacité d'un Long.
     */
    public fun depouiller(voix: Iterable<Voix>): Depouillement {
        var pour = 0L
        var contre = 0L
        var incertaines = 0L
        for (bulletin in voix) {
            when (bulletin) {
                // incrementExact throws instead of wrapping, so a counter never turns negative
                // before Depouillement checks it.
                Voix.POUR -> pour = Math.incrementExact(pour)
                Voix.CONTRE -> contre = Math.incrementExact(contre)
                Voix.INCERTAINE -> incertaines = Math.incrementExact(incertaines)
            }
        }
        // The number of votes is never compared with membres here. Extra votes only show up as
        // Depouillement.excedent.
        return Depouillement(membres, requis, pour, contre, incertaines)
    }

    public companion object {
        /**
         * Le quorum de [membres] membres.
         *
         * @param minimum le seuil, ramené entre 1 et [membres] ; par défaut
         *   [membres] (l'unanimité).
         *
         * @return `null` si aucun membre ne fut convoqué.
         */
        public fun parmi(
            membres: Int,
            minimum: Int? = null,
        ): Quorum? {
            require(membres >= 0) { "le nombre de membres ne peut pas être négatif" }
            // No quorum is built for zero members, since Depouillement requires at least one.
            if (membres == 0) return null
            // For 5 members, a minimum of 8 gives 5, a minimum of 0 gives 1, and none gives 5.
            // This keeps requis inside 1..membres, as Depouillement requires.
            val requis = (minimum ?: membres).coerceIn(1, membres)
            return Quorum(membres, requis)
        }
    }
}
