package fr.dorranix.safedelete

/**
 * Ce qui s'est vraiment passé pour cette photo — résultat d'un effacement.
 *
 * Une photo conservée et une photo dont la suppression demande une confirmation sont deux
 * issues différentes. [ConfirmationRequise] transporte l'ordre délivré pour cette photo.
 */
sealed interface Issue {
    /**
     * Every variant carries its photo, so callers can report per photo without matching the
     * variant.
     */
    val photo: Photo

    data class Effacee(override val photo: Photo) : Issue

    data class Conservee(override val photo: Photo, val motif: String) : Issue

    /** Photo d'un autre acteur : le système la protège, il demande. */
    data class ConfirmationRequise(
        override val photo: Photo,
        val ordre: OrdreDEffacement,
    ) : Issue
}
