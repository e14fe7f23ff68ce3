/*
 * Converts a completion timestamp and a media list to a JSON object with the keys fini_a and
 * photos, and back. Each media becomes an object holding its id, name, size, genre as its
 * mediaStore number, added date and a nested map of condensats.
 */
package fr.dorranix.safedelete.magasin

import fr.dorranix.api.texte
import fr.dorranix.safedelete.modele.Genre
import fr.dorranix.safedelete.modele.Media
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sérialise [medias] et [finiA] en JSON ; [depuisJson] en fait l'inverse.
 */
internal fun enJson(finiA: Long, medias: List<Media>): String = JSONObject()
    .put("fini_a", finiA)
    .put(
        "photos",
        JSONArray().apply {
            medias.forEach { media ->
                val condensats = JSONObject()
                media.condensats.forEach { (cle, valeur) -> condensats.put(cle, valeur) }

                put(
                    JSONObject()
                        .put("id", media.id)
                        .put("nom", media.nom)
                        .put("taille", media.taille)
                        .put("genre", media.genre.mediaStore)
                        .put("ajoutee_le", media.ajouteeLe)
                        .put("condensats", condensats),
                )
            }
        },
    )
    .toString()

internal fun depuisJson(texte: String): Pair<Long, List<Media>> {
    val objet = JSONObject(texte)
    // A missing photos array gives an empty list.
    val photos = objet.optJSONArray("photos") ?: JSONArray()
    // Maps each mediaStore number to its genre; an unknown or missing number falls back to IMAGE.
    val genres = Genre.entries.associateBy { it.mediaStore }

    // id is required, and getLong throws if it is missing; taille, ajoutee_le and fini_a default
    // to 0 through optLong.
    val medias = (0 until photos.length()).map { index ->
        val photo = photos.getJSONObject(index)
        val condensats = photo.optJSONObject("condensats") ?: JSONObject()

        Media(
            id = photo.getLong("id"),
            nom = photo.texte("nom"),
            taille = photo.optLong("taille"),
            genre = genres[photo.optInt("genre", Genre.IMAGE.mediaStore)] ?: Genre.IMAGE,
            ajouteeLe = photo.optLong("ajoutee_le"),
            condensats = condensats.keys().asSequence().associateWith(condensats::getString),
        )
    }

    return objet.optLong("fini_a") to medias
}
