package fr.dorranix.api

import org.json.JSONObject

/**
 * Lecture tolérante d'un champ texte d'un objet JSON : absent, null JSON
 * ou chaîne `"null"` valent tous [defaut].
 */
public fun JSONObject.texte(cle: String, defaut: String = ""): String =
    if (isNull(cle)) defaut else optString(cle, defaut).takeUnless { it == "null" } ?: defaut
