package fr.dorranix.safedelete.suppression

/** Un pas du graphe : d'où, par quel événement, vers où, et pourquoi. */
data class TransitionDEntree(
    val depuis: EtatDEntree,
    val par: EvenementDEntree,
    val vers: EtatDEntree,
    val pourquoi: String,
)
