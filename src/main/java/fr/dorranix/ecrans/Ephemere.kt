package fr.dorranix.ecrans

/**
 * Porte un état immuable remplacé par la prochaine émission du domaine.
 */
public data class Ephemere(
    /** Porte le texte affiché. */
    public val texte: String,
    public val dureeMs: Long,
    public val identiteDEmission: Long,
    public val emisAMs: Long,
) {
    /**
     * Blank text exempts zero identity and zero time from the init checks.
     */
    public constructor() : this("", 0L, 0L, 0L)

    init {
        require(dureeMs in 0L..DUREE_MAX_MS) {
            "la durée d'un message éphémère doit être comprise entre 0 et $DUREE_MAX_MS ms"
        }
        require(texte.isBlank() || identiteDEmission != 0L) {
            "un message éphémère non vide doit identifier son émission"
        }
        require(texte.isBlank() || emisAMs > 0L) {
            "un message éphémère non vide doit dater son émission"
        }
    }

    /**
     * Indique combien de millisecondes séparent l'instant donné de la fin de vie.
     *
     * Un instant antérieur ou égal à l'émission rend la durée entière ; un écart qui dépasse la
     * capacité d'un Long compte comme expiré.
     */
    public fun tempsRestant(maintenantMs: Long): Long {
        if (maintenantMs <= emisAMs) return dureeMs
        // When the subtraction overflows, the result wraps negative, so MAX_VALUE is used and the
        // message counts as expired.
        val vieillesse = (maintenantMs - emisAMs).takeIf { it >= 0L } ?: Long.MAX_VALUE
        // For example, emitted at 1_000 for 500 ms and queried at 1_400, this leaves 100.
        return if (vieillesse < dureeMs) dureeMs - vieillesse else 0L
    }

    internal companion object {
        const val DUREE_MAX_MS: Long = 60_000L
    }
}
