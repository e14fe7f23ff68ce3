package fr.dorranix.automate

/** Une arete explique pourquoi l'evenement fait passer d'un etat a un autre. */
data class Arete<Etat : Enum<Etat>, Evenement : Enum<Evenement>>(
    val depuis: Etat,
    val par: Evenement,
    val vers: Etat,
    val pourquoi: String,
)
