package fr.dorranix.safedelete.suppression

/** Un pas du graphe : d'où, par quel événement, vers où, et pourquoi. */
data class TransitionDeFenetre(
    val depuis: EtatDeFenetre,
    val par: EvenementDeFenetre,
    val vers: EtatDeFenetre,
    val pourquoi: String,
)
