package fr.dorranix.safedelete.api

import org.json.JSONObject

/** Texte d'un champ facultatif, `null` ramené au défaut d'appel. */
fun JSONObject.texte(cle: String, defaut: String = ""): String {
    if (isNull(cle)) return defaut
    // A field whose text is literally "null" also yields the default.
    return optString(cle, defaut).takeIf { it != "null" } ?: defaut
}
