package fr.dorranix.safedelete

/** Une photo de la galerie. */
data class Photo(
    val id: Long,
    val nom: String,
    val taille: Long,
    val ajouteeLe: Long = 0,
    /** Empreintes de la photo, par algorithme (par exemple "sha256"). */
    val condensats: Map<String, String> = emptyMap(),
)
