package fr.dorranix.safedelete.modele

/**
 * Un média de la médiathèque : une image ou une vidéo.
 *
 * @param id          identifiant `MediaStore` du fichier
 * @param nom         nom d'affichage
 * @param taille      taille du fichier, en octets
 * @param genre       [Genre.IMAGE] ou [Genre.VIDEO]
 * @param ajouteeLe   date d'ajout au format `MediaStore.DATE_ADDED` (secondes Unix)
 * @param condensats  condensats par algorithme
 */
data class Media(
    val id: Long,
    val nom: String,
    val taille: Long,
    val genre: Genre = Genre.IMAGE,
    val ajouteeLe: Long = 0L,
    val condensats: Map<String, String> = emptyMap(),
)
