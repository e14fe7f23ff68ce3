package fr.dorranix.safedelete.etat

/** Un groupe de [Mesure], rangées sous une entête. */
class Section(
    val titre: String,
    val mesures: List<Mesure>,
)
