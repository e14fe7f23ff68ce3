package fr.dorranix.ecrans

/**
 * Décrit un champ de saisie de l'écran.
 *
 * Le secret ne contrôle que l'affichage. La valeur reste disponible en clair pour la logique métier.
 */
public class Champ(
    public val valeur: String,
    /** Reçoit la nouvelle valeur saisie. */
    public val changer: (String) -> Unit,
    public val invite: String,
    public val secret: Boolean = false,
    public val dernier: Boolean = false,
    public val valider: () -> Unit = {}
)
