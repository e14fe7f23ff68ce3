package fr.dorranix.safedelete.mediatheque

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import fr.dorranix.safedelete.modele.Genre
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.sommes.Algorithme
import fr.dorranix.sommes.Cle
import fr.dorranix.sommes.Hachage

/**
 * Accès en *lecture* à la médiathèque de l'appareil : photos et vidéos, listées dans la même requête.
 */
object Mediatheque {

    /** Volume principal. */
    private const val VOLUME = "external_primary"

    /** Liste images et vidéos, triées par date d'ajout croissante. `null` si le fournisseur est inaccessible. */
    fun lister(contexte: Context): List<Media>? {
        val colonnes = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
        )
        // On filtre par type de média au niveau SQL.
        val genres = Genre.entries
        // Only integer constants go into the IN list, so no selection arguments are needed; IMAGE
        // and VIDEO give "1,3".
        val termes = genres.joinToString(",") { it.mediaStore.toString() }
        contexte.contentResolver.query(
            MediaStore.Files.getContentUri(VOLUME),
            colonnes,
            "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN ($termes)",
            null,
            "${MediaStore.Files.FileColumns.DATE_ADDED} ASC",
        )?.use { curseur ->
            val iId = curseur.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val iNom = curseur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
            val iTaille = curseur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
            val iDate = curseur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
            val iType = curseur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            val parType = genres.associateBy { it.mediaStore }
            val medias = mutableListOf<Media>()
            while (curseur.moveToNext()) {
                // Rows whose type maps to no Genre are skipped instead of failing the whole
                // listing.
                val genre = parType[curseur.getInt(iType)] ?: continue
                medias += Media(
                    id = curseur.getLong(iId),
                    nom = curseur.getString(iNom) ?: "?",
                    taille = curseur.getLong(iTaille),
                    genre = genre,
                    ajouteeLe = curseur.getLong(iDate),
                )
            }
            // Returning from inside use still closes the cursor; a null cursor falls through to
            // the null below.
            return medias
        }
        return null
    }

    /** L'URI du média, selon son genre, pour l'ouvrir en flux. */
    fun uri(media: Media): Uri {
        // The when is exhaustive, so a new Genre must get its own collection URI here.
        val base = when (media.genre) {
            Genre.IMAGE -> MediaStore.Images.Media.getContentUri(VOLUME)
            Genre.VIDEO -> MediaStore.Video.Media.getContentUri(VOLUME)
        }
        return ContentUris.withAppendedId(base, media.id)
    }

    /**
     * Parmi ces identifiants, ceux qui pointent encore vers un média de la médiathèque.
     * Les identifiants sont interrogés par paquets de 500.
     */
    fun encorePresentes(contexte: Context, ids: Collection<Long>): Set<Long> {
        val restantes = mutableSetOf<Long>()
        // Batches keep the IN list bounded; an empty collection runs no query and returns an empty
        // set.
        for (paquet in ids.chunked(500)) {
            // If a batch's query returns null, none of its ids are counted as still present.
            contexte.contentResolver.query(
                MediaStore.Files.getContentUri(VOLUME),
                arrayOf(MediaStore.Files.FileColumns._ID),
                "${MediaStore.Files.FileColumns._ID} IN (${paquet.joinToString(",")})",
                null,
                null,
            )?.use { curseur ->
                val i = curseur.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                while (curseur.moveToNext()) restantes += curseur.getLong(i)
            }
        }
        return restantes
    }

    /**
     * Lit le fichier et renvoie la [Media] complète, avec son condensat SHA-256.
     *
     * Un média illisible n'est pas fatal : on le journalise, on l'écarte (`null`) et on continue.
     */
    fun condensats(contexte: Context, media: Media): Media? {
        return try {
            // A null stream throws here and ends up in the catch below, which discards the media.
            val condensats = contexte.contentResolver.openInputStream(uri(media))!!.use { flux ->
                Hachage.sommes(flux, media.taille, listOf(Algorithme.SHA256))
            }
            Cle.de(condensats) // toute exception ici écarte le média
            // copy keeps every other field; only condensats is replaced.
            media.copy(condensats = condensats)
        } catch (e: Exception) {
            Log.w("safedelete", "écartée : ${media.nom} (${media.taille} o) — ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }
}
