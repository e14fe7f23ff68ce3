package fr.dorranix.ecrans

/**
 * Une commande visible, toujours accompagnée d'un libellé.
 */
class Plaque(
    val libelle: String,
    val sens: Sens = Sens.NEUTRE,
    val precision: String? = null,
    val actif: Boolean = true,
    val suivi: String? = null,
    val identiteDAction: Any,
    val faire: () -> Unit,
)
