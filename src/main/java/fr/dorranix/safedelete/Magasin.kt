/*
 * Stores a list of Photo records in a JSON file in the app's private files directory and reads it
 * back as a Scan stamped with the time of writing. ecrire writes each photo's id, name, size, date
 * added and its algorithm-to-digest map; lire rebuilds the same fields, and oublier deletes the
 * file. No failure reaches the caller: a failed write is only logged, and a failed read returns
 * null.
 */
package fr.dorranix.safedelete

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Le scan, gardé sur l'appareil dans un fichier JSON.
 *
 * Des condensats, non des images : seuls l'identifiant, le nom, la taille, la date d'ajout
 * et les empreintes de chaque photo sont écrits.
 */
object Magasin {

    private const val FICHIER = "empreintes.json"

    /**
     * finiA is the wall-clock time in milliseconds when the file was written; age truncates to
     * whole seconds, so 2500 ms ago gives 2, and a clock moved backwards gives a negative age.
     */
    class Scan(val finiA: Long, val photos: List<Photo>) {
        /** Âge du scan, en secondes. */
        fun age(): Long = (System.currentTimeMillis() - finiA) / 1000
    }

    private fun fichier(contexte: Context): File = File(contexte.filesDir, FICHIER)

    /** Silencieuse : un échec d'écriture est seulement journalisé. */
    fun ecrire(contexte: Context, photos: List<Photo>) {
        val photosJson = JSONArray().apply {
            photos.forEach { photo ->
                put(JSONObject().apply {
                    put("id", photo.id)
                    put("nom", photo.nom)
                    put("taille", photo.taille)
                    put("ajoutee_le", photo.ajouteeLe)
                    put("condensats", JSONObject().apply {
                        // Each algorithm name becomes a JSON key, so one photo keeps at most one
                        // digest per algorithm.
                        photo.condensats.forEach { (algo, valeur) -> put(algo, valeur) }
                    })
                })
            }
        }
        val racine = JSONObject().apply {
            put("fini_a", System.currentTimeMillis())
            put("photos", photosJson)
        }
        try {
            fichier(contexte).writeText(racine.toString())
            Log.i("safedelete", "magasin écrit : ${photos.size} empreinte(s)")
        } catch (e: Exception) {
            Log.e("safedelete", "magasin non écrit", e)
        }
    }

    /** Fichier absent ou illisible — tronqué, format inattendu — → null. */
    fun lire(contexte: Context): Scan? {
        val f = fichier(contexte)
        if (!f.exists()) return null
        return try {
            val racine = JSONObject(f.readText())
            // A missing "photos" array gives an empty Scan, not null, and a missing "fini_a" gives
            // 0, so age then counts from the epoch.
            val photos = racine.optJSONArray("photos") ?: JSONArray()
            Scan(
                finiA = racine.optLong("fini_a"),
                photos = List(photos.length()) { i ->
                    val o = photos.getJSONObject(i)
                    // Other fields fall back to defaults, but getLong on a missing or non-numeric
                    // id throws, and the catch below then drops the whole scan rather than that
                    // one photo.
                    val c = o.optJSONObject("condensats") ?: JSONObject()
                    Photo(
                        id = o.getLong("id"),
                        nom = o.optString("nom"),
                        taille = o.optLong("taille"),
                        ajouteeLe = o.optLong("ajoutee_le"),
                        condensats = c.keys().asSequence().associateWith { c.getString(it) },
                    )
                },
            )
        } catch (e: Exception) {
            Log.e("safedelete", "magasin illisible — ignoré", e)
            null
        }
    }

    fun oublier(contexte: Context) {
        runCatching { fichier(contexte).delete() }
    }
}
