package fr.dorranix.safedelete.etat

/**
 * Une raison pour laquelle une action n'a pas abouti.
 */
sealed interface Obstacle {
    val motif: String
    /**
     * Defaults to null, so an implementation that does not override it reports no cause; both data
     * classes below override it.
     */
    val cause: Cause? get() = null

    /**
     * Impossible de poursuivre à partir d'ici.
     */
    data class Impossible(
        override val motif: String,
        override val cause: Cause? = null,
    ) : Obstacle

    /**
     * Autorisé, mais pas tout de suite.
     */
    data class PasMaintenant(
        override val motif: String,
        override val cause: Cause? = null,
    ) : Obstacle
}
