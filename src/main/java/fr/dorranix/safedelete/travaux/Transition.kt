package fr.dorranix.safedelete.travaux

/** Une transition du cycle d'un travail : de [depuis], par [par], vers [vers]. */
data class Transition(
    val depuis: EtatDeTravail,
    val par: Evenement,
    val vers: EtatDeTravail,
    val pourquoi: String,
)
