package fr.dorranix.safedelete.modele

import android.provider.MediaStore

/** Genre d'un média, selon son `MEDIA_TYPE` dans le fournisseur (autre type ⇒ ignoré). */
enum class Genre(val mediaStore: Int, val lisible: String) {
    /**
     * Codes must stay distinct, since lister maps each row back by this code.
     */
    IMAGE(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "photo"),
    VIDEO(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, "vidéo"),
}
