// Stand-in for the phone's media store (Android's media provider, authority "media"), which
// Robolectric does not have. It serves the files of one folder as the phone's photos and videos
// (volume external_primary; their ids kept in the folder's hidden file .mediatheque): query on
// the Files, Images and Video collections, openFile for reading, thumbnails through the
// platform's openTypedAssetFile (an image is its own thumbnail), delete, and the call behind MediaStore.createWriteRequest. As on a phone, every file belongs to
// another app: delete throws SecurityException until a write request for it has been granted.
//
// Host part: Robolectric.setupContentProvider(MediathequeDuTelephone::class.java, "media")
// .servir(dossier). The write request is a PendingIntent; the host, standing in for the user who
// taps "Allow", sends it (ShadowActivity.IntentSenderRequest.send()), idles the main looper, then
// gives the activity RESULT_OK. Not sending it is a refusal.
package fr.dorranix.stubs

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Files.FileColumns
import java.io.File
import java.io.FileNotFoundException

class MediathequeDuTelephone : ContentProvider() {

    /** Le dossier dont les fichiers sont la médiathèque. */
    @Volatile private var dossier: File? = null

    /** L'identifiant de chaque fichier, donné à sa première apparition et jamais réutilisé. */
    private val identifiants = HashMap<String, Long>()

    /** Les médias dont une demande d'écriture a été accordée. */
    private val accordes = HashSet<Long>()

    private var demandes = 0

    private class Ligne(val id: Long, val fichier: File, val type: Int)

    private val accord = object : BroadcastReceiver() {
        override fun onReceive(contexte: Context, intention: Intent) {
            val ids = intention.getLongArrayExtra(EXTRA_IDS) ?: return
            synchronized(identifiants) { accordes += ids.toList() }
        }
    }

    override fun onCreate(): Boolean {
        context!!.registerReceiver(accord, IntentFilter(ACTION_ACCORD), Context.RECEIVER_NOT_EXPORTED)
        return true
    }

    /** Sert les fichiers de [dossier] ; rend le fournisseur pour enchaîner. */
    fun servir(dossier: File): MediathequeDuTelephone {
        this.dossier = dossier
        return this
    }

    private fun lignes(): List<Ligne> = synchronized(identifiants) {
        val dossier = dossier ?: return emptyList()
        // As on a phone, the ids outlive the process: they are kept in a hidden file of the folder.
        val registre = File(dossier, REGISTRE)
        if (identifiants.isEmpty() && registre.isFile) {
            registre.readLines().map { it.split('\t', limit = 2) }.forEach { (id, nom) -> identifiants[nom] = id.toLong() }
        }
        val connus = identifiants.size
        val fichiers = dossier.listFiles()?.filter { it.isFile && !it.isHidden }?.sortedBy { it.name }.orEmpty()
        fichiers.map { f ->
            val id = identifiants.getOrPut(f.name) { identifiants.size + 1L }
            Ligne(id, f, typeDe(f.name))
        }.also {
            if (identifiants.size != connus) registre.writeText(identifiants.entries.joinToString("") { (nom, id) -> "$id\t$nom\n" })
        }
    }

    /** Les lignes que désigne [uri] : sa collection, et son identifiant s'il en porte un. */
    private fun cible(uri: Uri): List<Ligne> {
        val s = uri.pathSegments
        if (s.firstOrNull() !in VOLUMES) throw IllegalArgumentException("volume inconnu : $uri")
        val (type, reste) = when {
            s.getOrNull(1) == "file" -> null to s.drop(2)
            s.getOrNull(1) == "images" && s.getOrNull(2) == "media" -> FileColumns.MEDIA_TYPE_IMAGE to s.drop(3)
            s.getOrNull(1) == "video" && s.getOrNull(2) == "media" -> FileColumns.MEDIA_TYPE_VIDEO to s.drop(3)
            else -> throw IllegalArgumentException("collection inconnue : $uri")
        }
        val id = reste.firstOrNull()?.toLong()
        return lignes().filter { (type == null || it.type == type) && (id == null || it.id == id) }
    }

    private fun valeur(ligne: Ligne, colonne: String): Comparable<*> = when (colonne) {
        FileColumns._ID -> ligne.id
        FileColumns.DISPLAY_NAME -> ligne.fichier.name
        FileColumns.SIZE -> ligne.fichier.length()
        FileColumns.DATE_ADDED -> ligne.fichier.lastModified() / 1000
        FileColumns.MEDIA_TYPE -> ligne.type.toLong()
        else -> throw IllegalArgumentException("colonne inconnue : $colonne")
    }

    /** Les sélections de la forme `colonne IN (a,b,…)` ; null garde tout. */
    private fun retenue(ligne: Ligne, selection: String?): Boolean {
        if (selection == null) return true
        val (colonne, liste) = SELECTION.matchEntire(selection.trim())?.destructured
            ?: throw IllegalArgumentException("sélection non servie : $selection")
        val valeurs = liste.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { it.toLong() }
        return valeur(ligne, colonne) in valeurs
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val colonnes = projection ?: COLONNES
        var lignes = cible(uri).filter { retenue(it, selection) }
        if (sortOrder != null) {
            val (colonne, sens) = sortOrder.trim().split(Regex("\\s+")).let { it[0] to it.getOrNull(1) }
            @Suppress("UNCHECKED_CAST")
            lignes = lignes.sortedBy { valeur(it, colonne) as Comparable<Any> }
            if (sens.equals("DESC", ignoreCase = true)) lignes = lignes.reversed()
        }
        return MatrixCursor(colonnes).apply {
            lignes.forEach { ligne -> addRow(colonnes.map { valeur(ligne, it) }) }
        }
    }

    /** Le type d'un média ; une demande de vignette (type image) ne sert donc que les images. */
    override fun getType(uri: Uri): String? = cible(uri).singleOrNull()?.let {
        val extension = it.fichier.extension.lowercase()
        when (it.type) {
            FileColumns.MEDIA_TYPE_IMAGE -> "image/" + if (extension == "jpg") "jpeg" else extension
            FileColumns.MEDIA_TYPE_VIDEO -> "video/$extension"
            else -> null
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw SecurityException("écriture non servie : $uri")
        val ligne = cible(uri).singleOrNull() ?: throw FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(ligne.fichier, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val lignes = cible(uri).filter { retenue(it, selection) }
        return lignes.count { ligne ->
            synchronized(identifiants) {
                if (ligne.id !in accordes) {
                    throw SecurityException("${ligne.fichier.name} appartient à une autre application")
                }
                accordes -= ligne.id
            }
            ligne.fichier.delete()
        }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_write_request") return super.call(method, arg, extras)
        @Suppress("DEPRECATION")
        val clip = extras?.getParcelable<ClipData>("clip_data") ?: throw IllegalArgumentException("aucun média")
        val ids = (0 until clip.itemCount).map { cible(clip.getItemAt(it).uri).single().id }
        val intention = Intent(ACTION_ACCORD).setPackage(context!!.packageName).putExtra(EXTRA_IDS, ids.toLongArray())
        val code = synchronized(identifiants) { ++demandes }
        val demande = PendingIntent.getBroadcast(context, code, intention, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", demande) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("insert")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("update")

    private companion object {
        const val ACTION_ACCORD = "fr.dorranix.stubs.ACCORD_D_ECRITURE"
        const val EXTRA_IDS = "ids"
        const val REGISTRE = ".mediatheque"
        val VOLUMES = setOf("external_primary", "external")
        val COLONNES = arrayOf(
            FileColumns._ID, FileColumns.DISPLAY_NAME, FileColumns.SIZE, FileColumns.DATE_ADDED, FileColumns.MEDIA_TYPE,
        )
        val SELECTION = Regex("(\\w+)\\s+IN\\s*\\(([^)]*)\\)", RegexOption.IGNORE_CASE)

        fun typeDe(nom: String): Int = when (nom.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg", "png", "gif", "webp", "heic" -> FileColumns.MEDIA_TYPE_IMAGE
            "mp4", "3gp", "webm", "mkv", "mov" -> FileColumns.MEDIA_TYPE_VIDEO
            else -> FileColumns.MEDIA_TYPE_NONE
        }
    }
}
