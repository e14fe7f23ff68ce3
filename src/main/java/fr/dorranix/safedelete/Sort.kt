package fr.dorranix.safedelete

/** L'issue d'une passe, PAR PHOTO. */
sealed interface Sort {
    /** Une photo conservée, avec son motif. */
    data class Conserver(val photo: Photo, val motif: String) : Sort

    /** Un ordre d'effacement. */
    data class Effacer(val ordre: OrdreDEffacement) : Sort
}
