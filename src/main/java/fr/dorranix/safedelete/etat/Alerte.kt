package fr.dorranix.safedelete.etat

/**
 * Un avertissement à afficher.
 *
 * Il porte, quand il y en a une, la [Cause] qui mène à ce qui le lève.
 */
data class Alerte(
    val niveau: Niveau,
    val quoi: String,
    /** Ce qu'il faut faire pour le lever ; vide s'il n'y a rien à en dire. */
    val queFaire: String = "",
    /** Ce qui mène à ce qui le lève, quand il existe quelque chose par quoi y mener. */
    val cause: Cause? = null,
) {
    enum class Niveau {
        /** Empêche de travailler. */
        ERREUR,

        /** Travaille, mais ne montre pas tout, ou n'est plus à jour. */
        AVERTISSEMENT,
    }

    /**
     * Each level has its own sign, and toString puts it before the text.
     */
    val marque: String
        get() = when (niveau) {
            Niveau.ERREUR -> "⛔"
            Niveau.AVERTISSEMENT -> "⚠"
        }

    /**
     * A blank queFaire drops the dash, so the text reads "⚠ quoi" rather than "⚠ quoi — ".
     */
    override fun toString(): String = "$marque $quoi" + if (queFaire.isBlank()) "" else " — $queFaire"
}
