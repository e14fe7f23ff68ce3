package fr.dorranix.safedelete.scan

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import fr.dorranix.safedelete.constantes.Condensats
import fr.dorranix.safedelete.empreintes.Empreintes
import fr.dorranix.safedelete.modele.Genre
import fr.dorranix.safedelete.modele.Media

/**
 * Accès à la MediaStore — lecture de l’inventaire et accès aux octets d’un média.
 */
object Mediatheque {

    /** L’inventaire vit sur le volume « primary » de la MediaStore. */
    private const val VOLUME = "external_primary"

    /** Vrai si l’application a le droit de gérer les médias (Android 12 et plus). */
    fun gestionAccordee(contexte: Context): Boolean =
        Build.VERSION.SDK_INT >= 31 && MediaStore.canManageMedia(contexte)

    /**
     * Liste tous les médias de la MediaStore (types surveillés seulement), ordre FIFO
     * (`date_added` croissant).
     */
    fun lister(contexte: Context): List<Media> {
        val colonnes = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
        )
        // MEDIA_TYPE values are integers, so they are written straight into the IN clause instead
        // of being passed as selection arguments.
        val typesSurveilles = Genre.entries.joinToString(",") { it.mediaStore.toString() }
        val genreParType = Genre.entries.associateBy { it.mediaStore }
        val resultat = mutableListOf<Media>()

        contexte.contentResolver.query(
            MediaStore.Files.getContentUri(VOLUME),
            colonnes,
            "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN ($typesSurveilles)",
            null,
            "${MediaStore.Files.FileColumns.DATE_ADDED} ASC",
        )?.use { c ->
            val iId = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val iNom = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
            val iTaille = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
            val iDate = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
            val iType = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            while (c.moveToNext()) {
                // A row whose type has no Genre is skipped, not stored without one.
                val genre = genreParType[c.getInt(iType)] ?: continue
                // A missing display name becomes "?".
                resultat += Media(
                    id = c.getLong(iId),
                    nom = c.getString(iNom) ?: "?",
                    taille = c.getLong(iTaille),
                    genre = genre,
                    ajouteeLe = c.getLong(iDate),
                )
            }
        }
        return resultat
    }

    /** URI content:// d'un média. */
    fun uri(media: Media): Uri {
        // The when covers every Genre, so a new Genre will not compile until it gets its own
        // collection here.
        val contenuParType = when (media.genre) {
            Genre.IMAGE -> MediaStore.Images.Media.getContentUri(VOLUME)
            Genre.VIDEO -> MediaStore.Video.Media.getContentUri(VOLUME)
        }
        return ContentUris.withAppendedId(contenuParType, media.id)
    }

    /**
     * Renvoie, parmi [ids], ceux encore présents dans la MediaStore —
     * une requête par lots de 500.
     */
    fun encorePresentes(contexte: Context, ids: Collection<Long>): Set<Long> {
        val presentes = HashSet<Long>()
        // Batches of 500 keep each IN list bounded in length; an empty ids makes no query and
        // yields an empty set.
        ids.chunked(500).forEach { lot ->
            contexte.contentResolver.query(
                MediaStore.Files.getContentUri(VOLUME),
                arrayOf(MediaStore.Files.FileColumns._ID),
                "${MediaStore.Files.FileColumns._ID} IN (${lot.joinToString(",")})",
                null,
                null,
            )?.use { c ->
                val iId = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                while (c.moveToNext()) presentes += c.getLong(iId)
            }
        }
        return presentes
    }

    /**
     * Calcule les condensats d'un média en écartant l'opération si les octets ne sont
     * pas atteignables (média absent, droits, lecture tronquée) : un fichier inaccessible
     * est ignoré, jamais inventorié à moitié.
     *
     * @return le média enrichi de ses empreintes, ou `null` s'il est inaccessible.
     */
    fun condensats(contexte: Context, media: Media): Media? = try {
        // openInputStream can return null; the !! turns that into an exception caught below, so
        // the media is dropped like any other unreadable one.
        contexte.contentResolver.openInputStream(uri(media))!!.use { flux ->
            media.copy(condensats = mapOf(Condensats.NOM to Empreintes.sha256(flux, media.taille)))
        }
    } catch (e: Exception) {
        // Every failure is logged and turned into null, so the caller cannot tell a missing media
        // from a denied one.
        Log.w("safedelete", "écartée : ${media.nom} (${media.taille} o) — ${e.javaClass.simpleName}: ${e.message}")
        null
    }
}
