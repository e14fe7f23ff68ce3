/*
 * Saves the task queue as JSON in a given folder and reads it back. ranger keeps only unfinished
 * tasks and writes them to a temporary file, which it syncs and then renames over taches.json.
 * relire rebuilds the tasks, skipping entries it cannot use. Any read failure yields an empty
 * queue, while any write failure is logged and rethrown.
 */
package fr.dorranix.safedelete.ordonnancement

import android.util.Log
import fr.dorranix.api.texte
import fr.dorranix.ordonnanceur.ArchiveDesTaches
import fr.dorranix.ordonnanceur.EtatDeTache
import fr.dorranix.ordonnanceur.Tache
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * L'archive d'existence : la file écrite en JSON dans un dossier donné.
 *
 * Temp écrit et fsync, puis rename. Une file illisible au réveil repart vide.
 */
class ArchiveJson(private val dossier: File) : ArchiveDesTaches {

    /**
     * The path is rebuilt on each access from the folder and FICHIER.
     */
    private val fichier get() = File(dossier, FICHIER)

    override fun ranger(taches: List<Tache>) {
        try {
            // Seules les tâches qui devront revivre : une tâche aboutie a fini son affaire.
            val aGarder = taches.filter { it.etat != EtatDeTache.ABOUTIE }
            val json = JSONObject().put(
                "taches",
                JSONArray().apply {
                    aGarder.forEach { tache ->
                        put(
                            JSONObject().put("id", tache.id)
                                .put("genre", tache.genre.nom)
                                .put("libelle", tache.libelle)
                                .put("charge", JSONObject(tache.charge))
                                .put("etat", tache.etat.name)
                                .put("echecs", tache.echecsConsecutifs)
                                .put("dernierEchec", tache.dernierEchec ?: JSONObject.NULL)
                        )
                    }
                }
            )
            // Creating the folder first means a missing folder fails with a clear IOException
            // before anything is written.
            if (!dossier.isDirectory && !dossier.mkdirs()) {
                throw IOException("le dossier de la file ne peut pas être créé")
            }
            // The temporary file sits in the same folder as the target, so the rename stays within
            // one directory.
            val temporaire = File(dossier, "$FICHIER.tmp")
            FileOutputStream(temporaire).use {
                it.write(json.toString().toByteArray(Charsets.UTF_8))
                // Syncing before the rename gets the bytes to storage before taches.json points at
                // them.
                it.fd.sync()
            }
            // renameTo reports failure by returning false rather than throwing, so the check turns
            // it into an exception.
            if (!temporaire.renameTo(fichier)) {
                throw IOException("le fichier temporaire de la file ne peut pas être publié")
            }
        } catch (panne: Throwable) {
            // The error is logged and then rethrown, so the caller still sees that the save
            // failed.
            Log.e("safedelete", "la file de tâches n'a pas pu être rangée", panne)
            throw panne
        }
    }

    override fun relire(): List<Tache> {
        // A missing file is a normal first start and gives an empty queue.
        if (!fichier.exists()) return emptyList()
        return try {
            val tableau = JSONObject(fichier.readText()).optJSONArray("taches") ?: return emptyList()
            val taches = mutableListOf<Tache>()
            for (i in 0 until tableau.length()) {
                val objet = tableau.optJSONObject(i) ?: continue
                // Entries whose genre is not in Genres.TOUS are dropped with a warning instead of
                // failing the whole read.
                val genre = Genres.de(objet.texte("genre"))
                if (genre == null) {
                    Log.w("safedelete", "tâche écartée : genre inconnu « ${objet.texte("genre")} »")
                    continue
                }
                val id = objet.texte("id")
                if (id.isEmpty()) continue
                val charge = mutableMapOf<String, String>()
                objet.optJSONObject("charge")?.let { c ->
                    c.keys().forEach { clef -> charge[clef] = c.texte(clef) }
                }
                // Unreadable fields fall back to defaults: "etat":"XYZ" gives EN_ATTENTE, a
                // missing echecs gives 0, and an empty dernierEchec gives null.
                taches += Tache.reprise(
                    id = id,
                    genre = genre,
                    libelle = objet.texte("libelle"),
                    charge = charge,
                    etat = runCatching { EtatDeTache.valueOf(objet.texte("etat")) }
                        .getOrDefault(EtatDeTache.EN_ATTENTE),
                    echecs = objet.optInt("echecs", 0),
                    dernier = objet.texte("dernierEchec").ifEmpty { null }
                )
            }
            taches
        } catch (illisible: Throwable) {
            Log.e("safedelete", "file de tâches illisible", illisible)
            emptyList()
        }
    }

    companion object {
        /**
         * The temporary file is this name followed by ".tmp".
         */
        const val FICHIER = "taches.json"
    }
}
