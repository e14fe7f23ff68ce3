package fr.dorranix.safedelete

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import fr.dorranix.safedelete.constantes.Condensats

object Photos {
    /** L'application a-t-elle le droit de gérer les médias ? (Android 12 et +.) */
    fun gestionAccordee(contexte: Context): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            MediaStore.canManageMedia(contexte)
    }

    /**
     * Liste les photos de la galerie partagée (MediaStore), les plus anciennes d'abord.
     */
    fun lister(contexte: Context): List<Photo> {
        val projection = arrayOf(
            "",
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_ADDED,
        )
        val photos = mutableListOf<Photo>()
        contexte.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection, null, null,
            // Le plus ancien d'abord.
            "${MediaStore.Images.Media.DATE_ADDED} ASC",
        )?.use { curseur ->
            val cId = curseur.getColumnIndexOrThrow("")
            val cNom = curseur.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val cTaille = curseur.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val cDate = curseur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            while (curseur.moveToNext()) {
                photos += Photo(
                    id = curseur.getLong(cId),
                    nom = curseur.getString(cNom) ?: "?",
                    taille = curseur.getLong(cTaille),
                    ajouteeLe = curseur.getLong(cDate),
                )
            }
        }
        return photos
    }

    fun uri(photo: Photo): Uri =
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo.id)

    /**
     * La photo complétée de son empreinte sha256, calculée en lisant son flux.
     *
     * null si la photo n'a pas pu être lue.
     */
    fun condensats(contexte: Context, photo: Photo): Photo? =
        try {
            val flux = contexte.contentResolver.openInputStream(uri(photo))!!
            flux.use {
                photo.copy(condensats = mapOf(Condensats.NOM to Empreintes.sha256(it, photo.taille)))
            }
        } catch (e: Exception) {
            // On journalise la cause de l'écart.
            Log.w(
                "safedelete",
                "écartée : ${photo.nom} (${photo.taille}" +
                    "${e.javaClass.simpleName}: ${e.message}",
            )
            null
        }
}
