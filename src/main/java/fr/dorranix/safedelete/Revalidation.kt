package fr.dorranix.safedelete

/**
 * Ce que la revalidation a trouvé, sans jamais rien décider.
 */
class Revalidation(
    /** Inchangées. */
    val gardees: List<Photo>,
    /** Modifiées depuis le relevé. */
    val modifiees: List<Photo>,
    /** Disparues. */
    val introuvables: List<Photo>,
    /** (photo, détail du refus). */
    val refusees: List<Pair<Photo, String>>,
    /** La cause de la panne, ou null s'il n'y en a pas eu. */
    val panne: String?,
)
