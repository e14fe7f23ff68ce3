package fr.dorranix.safedelete.taches

/**
 * Ce que la tâche touche, décrit de façon prête à afficher.
 */
sealed interface Perimetre {
    /** Une seule cible nommée. */
    data class Un(val nom: String) : Perimetre

    /** Plusieurs cibles, avec leur nombre. */
    data class Plusieurs(val combien: Int) : Perimetre

    /** Tout le scope connu, avec son nombre d'éléments. */
    data class Tout(val combien: Int) : Perimetre

    /** Rien de circonscrit. */
    data object Rien : Perimetre
}
