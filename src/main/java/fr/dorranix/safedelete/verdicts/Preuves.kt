package fr.dorranix.safedelete.verdicts

import fr.dorranix.api.texte
import fr.dorranix.quorum.Depouillement
import fr.dorranix.quorum.Quorum
import fr.dorranix.quorum.Voix
import fr.dorranix.safedelete.politique.Politique
import org.json.JSONArray
import org.json.JSONObject

/** Les états valides, partagés par les deux formes de la lecture. */
private val ETATS_SERVIS = setOf("detenu", "disparu", "absent", "inconnu", "type_absent")

/** L'identité d'une observation : `crawler` et `backend` de son bloc `source`, non vides. */
private fun identite(objet: JSONObject): Pair<String, String>? {
    // A missing source block, or a blank crawler or backend, makes the observation unreadable.
    val source = objet.optJSONObject("source") ?: return null
    val crawleur = source.texte("crawler").takeIf { it.isNotBlank() } ?: return null
    val backend = source.texte("backend").takeIf { it.isNotBlank() } ?: return null
    return crawleur to backend
}

/** v2 : une liste d'observations ; mal formée ou identité dupliquée → `null`. */
private fun etatsStructures(lot: JSONArray): List<EtatDeSource>? {
    val observations = ArrayList<EtatDeSource>(lot.length())
    val vues = HashSet<Pair<String, String>>()
    repeat(lot.length()) { i ->
        val o = lot.optJSONObject(i) ?: return null
        val source = identite(o) ?: return null
        val etat = o.texte("etat")
        // add returns false on a repeated identity, so a duplicate voids the whole list instead of
        // keeping one copy.
        if (etat !in ETATS_SERVIS || !vues.add(source)) return null
        observations.add(EtatDeSource(source.first, source.second, etat))
    }
    return observations
}

/** v1 : l'identité EST la clé `crawler/backend`, déjà garantie unique par le JSON. */
private fun etatsAnciens(lot: JSONObject): List<EtatDeSource>? {
    val observations = ArrayList<EtatDeSource>(lot.length())
    for (nom in lot.keys()) {
        // Splits on every slash. "a/b/c" gives three parts and "a/" gives a blank part, and both
        // are refused.
        val source = nom.split("/")
        val etat = lot.texte(nom)
        if (source.size != 2 || source.any { it.isBlank() } || etat !in ETATS_SERVIS) return null
        observations.add(EtatDeSource(source[0], source[1], etat))
    }
    return observations
}

/** Les observations d'un verdict : le bloc `sources` s'il est présent, sinon `etats` (v1). */
fun etatsDuVerdict(verdict: JSONObject): List<EtatDeSource>? =
    when {
        // has() is true even when the value is not an array. In that case optJSONArray gives null
        // and the whole verdict reads as null.
        verdict.has("sources") ->
            // Un `etats` laissé à côté du bloc `sources` ne réhabilite pas un verdict illisible.
            verdict.optJSONArray("sources")?.let(::etatsStructures)

        verdict.has("etats") ->
            // Compatibilité v1 uniquement quand le bloc `sources` est absent.
            verdict.optJSONObject("etats")?.let(::etatsAnciens)

        else -> null
    }

/** Le nombre de sources qui détiennent le média (état « detenu »). */
fun preuves(etats: List<EtatDeSource>?): Int = etats.voix().count { it == Voix.POUR }

/**
 * Le dépouillement d'un lot d'[EtatDeSource] contre le quorum : « detenu » vaut POUR,
 * « inconnu » INCERTAINE, tout autre état CONTRE.
 */
fun depouiller(etats: List<EtatDeSource>?, quorum: Quorum): Depouillement =
    quorum.depouiller(etats.voix())

/**
 * La satisfaction annoncée n'est confirmée que si la politique est lue avec un quorum, que
 * ses sources lisibles sont distinctes et au nombre annoncé, que la réponse nomme exactement
 * ces sources, une fois chacune, et que le dépouillement atteint le quorum.
 */
fun satisfactionConfirmee(annoncee: Boolean, etats: List<EtatDeSource>?, politique: Politique?): Boolean {
    if (!annoncee || etats == null || politique == null) return false
    val quorum = politique.quorum ?: return false
    val identitesAnnoncees = politique.sourcesLisibles
        .map { politique.champDeSource(it, "crawler") to politique.champDeSource(it, "backend") }
    // An unreadable policy source shortens sourcesLisibles, so it can no longer equal nbSources
    // and the check fails.
    if (identitesAnnoncees.size != politique.nbSources || identitesAnnoncees.toSet().size != identitesAnnoncees.size) return false
    val identitesRecues = etats.map { it.identite }
    // The first test refuses a repeated received source. Set equality then refuses any extra or
    // missing source, e.g. {a/x, b/y} received against {a/x} announced.
    if (identitesRecues.toSet().size != etats.size || identitesRecues.toSet() != identitesAnnoncees.toSet()) return false
    return depouiller(etats, quorum).atteint
}

/** Les voix d'un lot d'états. */
private fun List<EtatDeSource>?.voix(): List<Voix> =
    this?.map {
        // "disparu", "absent" and "type_absent" all vote CONTRE, and so does any other state.
        when (it.etat) {
            "detenu" -> Voix.POUR
            "inconnu" -> Voix.INCERTAINE
            else -> Voix.CONTRE
        }
    }.orEmpty()

/**
 * Les preuves INDEXÉES par identité `source`. v2 lit le bloc `sources` ; v1 le bloc
 * `preuve`, dont les clés sont `crawler/backend`. Sous les deux formes, une identité
 * mal formée ou dupliquée suspend la lecture.
 */
fun preuvesParSource(reponse: JSONObject?): Map<Pair<String, String>, JSONObject>? {
    if (reponse == null) return null
    val resultat = LinkedHashMap<Pair<String, String>, JSONObject>()
    when {
        reponse.has("sources") -> {
            val lot = reponse.optJSONArray("sources") ?: return null
            repeat(lot.length()) { i ->
                val preuve = lot.optJSONObject(i) ?: return null
                val source = identite(preuve) ?: return null
                // put returns the previous value, so a second proof for the same identity makes
                // the whole read null.
                if (resultat.put(source, preuve) != null) return null
            }
        }
        reponse.has("preuve") -> {
            val lot = reponse.optJSONObject("preuve") ?: return null
            for (nom in lot.keys()) {
                val source = nom.split("/")
                val preuve = lot.optJSONObject(nom) ?: return null
                if (source.size != 2 || source.any { it.isBlank() }) return null
                if (resultat.put(source[0] to source[1], preuve) != null) return null
            }
        }
        else -> return null
    }
    return resultat
}

/**
 * Le début du PLUS ANCIEN scan, en secondes : `recueA` (en millisecondes) moins `depuis_s`,
 * le plus petit sur les preuves datées. Les preuves sans `depuis_s` sont ignorées ; `null`
 * si les preuves sont illisibles ou qu'aucune n'est datée.
 */
fun scansDebutLePlusAncien(reponse: JSONObject?, recueA: Long): Long? {
    val preuves = preuvesParSource(reponse) ?: return null
    var plusAncien: Long? = null
    for (objet in preuves.values) {
        // isNull is true both for an absent key and for a JSON null.
        if (objet.isNull("depuis_s")) continue
        // Integer division truncates milliseconds. E.g. recueA 10_500 gives 10 s, and with
        // depuis_s 4 the start is 6.
        val depuis = recueA / 1000 - objet.optLong("depuis_s")
        val ancienCourant = plusAncien
        plusAncien = when {
            // The smallest start second is the oldest scan.
            ancienCourant == null || depuis < ancienCourant -> depuis
            else -> ancienCourant
        }
    }
    return plusAncien
}
