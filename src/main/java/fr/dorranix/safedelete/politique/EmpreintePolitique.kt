package fr.dorranix.safedelete.politique

import fr.dorranix.api.texte
import fr.dorranix.sommes.Algorithme
import fr.dorranix.sommes.Hachage
import java.security.MessageDigest
import org.json.JSONObject

/**
 * L'empreinte SHA-256 d'une politique, ou "" sans politique ni sources.
 *
 * Décompte de la source PAR SON CONTENU, pas par son rang dans le tableau.
 */
fun empreintePolitique(pol: JSONObject?): String {
    if (pol == null) return ""
    val politique = Politique(pol)
    // No "exige" array gives ""; an empty array still hashes the durations and counts.
    val sources = politique.sourcesDeclarees ?: return ""

    // An unreadable entry becomes champ(""), that is "0:". Sorting makes the hash independent of
    // array order, while duplicate sources still count twice.
    val lignes = sources.map { s ->
        if (s == null) return@map champ("")
        champ(s.texte("crawler")) +
                champ(s.texte("backend")) +
                champ(s.texte("backend_empreinte")) +
                champ(s.texte("backend_type")) +
                champ(s.texte("crawler_type"))
    }.sorted().joinToString("") { champ(it) }

    // Les durées et les comptes de scans déclarés entrent aussi dans l'empreinte.
    val corps = lignes +
            "|age=" + politique.ageMaxScan +
            "|copies=" + politique.copiesDeclarees +
            "|presence=" + politique.scansPresence +
            "|absence=" + politique.scansAbsence +
            "|disparu=" + politique.scansDisparu
    return Hachage.hex(
        MessageDigest.getInstance(Algorithme.SHA256.nomJava)
            .digest(corps.toByteArray())
    )
}

/** Préfixe de longueur, pour que deux champs voisins ne se confondent pas. */
private fun champ(v: String): String = "${v.toByteArray().size}:$v"
