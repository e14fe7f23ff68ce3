package fr.dorranix.safedelete

import java.security.MessageDigest
import org.json.JSONObject

/** Répartit les photos selon la réponse du serveur, fichier par fichier :
 *  une photo absente de la réponse est conservée. */
fun depouiller(reponse: JSONObject, fraiches: List<Photo>): Depouillement {
    val parId = fraiches.associateBy { it.id.toString() }
    val gardees = mutableListOf<Photo>()
    val aConserver = mutableListOf<Pair<Photo, String>>()
    val fichiers = reponse.optJSONArray("fichiers")
    val vus = mutableSetOf<String>()
    for (k in 0 until (fichiers?.length() ?: 0)) {
        val f = fichiers!!.getJSONObject(k)
        val ref = f.optString("reference")
        // References that match no fresh photo are ignored.
        val photo = parId[ref] ?: continue
        vus += ref
        // A missing politique_satisfaite counts as false, so the photo is kept.
        if (f.optBoolean("politique_satisfaite", false)) gardees += photo
        else aConserver += photo to f.optString("motif", "?")
    }
    // Omission du serveur ⇒ la photo est conservée, sans verdict.
    for ((ref, photo) in parId) if (ref !in vus) aConserver += photo to "sans_verdict"
    return Depouillement(gardees, aConserver)
}

/** Départage des « à conserver ».
 *  @param grace délai de grâce après l'ajout d'une photo
 *  @param debutLePlusAncien début le plus ancien auquel comparer l'ajout
 *  @param preuves classe les copies, du plus grand nombre au plus petit */
fun classer(
    mauvais: List<Pair<Photo, String>>,
    grace: Long,
    debutLePlusAncien: Long?,
    preuves: (Photo) -> Int,
): Classement {
    // Fresh only if a grace period and an earliest start both exist. For example, added at 1000
    // with a grace of 500 is fresh against a start at 1200, since 1500 > 1200.
    fun fraiche(p: Photo) = grace > 0 && debutLePlusAncien != null && p.ajouteeLe + grace > debutLePlusAncien
    // Les non sauvegardées encore dans le délai de grâce ne sont pas
    // signalées : elles rejoignent les copies, « en sursis ».
    val enSursis = mauvais.filter { it.second == "non_sauvegarde" && fraiche(it.first) }
    // "disparition" verdicts appear in neither list. Copies come first by most evidence.
    val copies = mauvais
        .filter { it.second != "non_sauvegarde" && it.second != "disparition" }
        .plus(enSursis.map { it.first to "en_sursis" })
        .sortedByDescending { preuves(it.first) }
    val aSignaler = mauvais.filter { it.second == "non_sauvegarde" && !fraiche(it.first) }
    return Classement(aSignaler, copies)
}

/** L'empreinte de la politique — chaîne vide si le serveur n'en envoie pas. */
fun empreintePolitique(pol: JSONObject?): String {
    if (pol == null) return ""
    // Without "exige", the result is the same as with no policy.
    val exige = pol.optJSONArray("exige") ?: return ""
    val backends = (0 until exige.length()).map { i ->
        val x = exige.getJSONObject(i)
        "${x.optString("crawler")}/${x.optString("backend")}" +
            "@${x.optString("backend_empreinte")}/${x.optString("backend_type")}/" +
            x.optString("crawler_type")
    }.sorted()
    // Toute la politique entre dans l'empreinte, pas seulement les backends.
    val canon = backends.joinToString(";") +
        "|age=${pol.optInt("age_max_scan_s")}" +
        "|copies=${pol.optInt("copies_minimum", backends.size)}" +
        "|presence=${pol.optInt("scans_presence", 1)}" +
        "|absence=${pol.optInt("scans_absence", 1)}" +
        "|disparu=${pol.optInt("scans_disparu", 1)}"
    // The backends are sorted beforehand, so their order in the response does not change the
    // fingerprint.
    return Empreintes.hex(MessageDigest.getInstance("SHA-256").digest(canon.toByteArray()))
}
