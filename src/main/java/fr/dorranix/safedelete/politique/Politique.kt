package fr.dorranix.safedelete.politique

import fr.dorranix.api.texte
import fr.dorranix.quorum.Quorum
import fr.dorranix.safedelete.constantes.DefautsDePolitique
import org.json.JSONArray
import org.json.JSONObject

/**
 * Une politique, lue depuis son JSON : les sources exigées, les copies
 * demandées et les seuils des scans.
 */
class Politique(private val json: JSONObject) {

    /** Les sources promises, telles que consignées — via [sourcesLisibles] pour une lecture. */
    private val exige: JSONArray? get() = json.optJSONArray("exige")

    /** Le nombre de systèmes de stockage que cette politique exige. */
    val nbSources: Int get() = exige?.length() ?: 0

    /** Les sources déclarées, rang pour rang ; null à la place d'une source illisible. */
    val sourcesDeclarees: List<JSONObject?>?
        get() = exige?.let { arr -> (0 until arr.length()).map { arr.optJSONObject(it) } }

    /** Les sources lisibles : celles qui sont bien des objets JSON. */
    val sourcesLisibles: List<JSONObject>
        get() = exige?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        } ?: emptyList()

    /** Les copies déclarées par la politique — par défaut, autant que de sources. */
    val copiesDeclarees: Int get() = json.optInt("copies_minimum", nbSources)

    /** Le quorum que cette politique établit, quand il existe (cf. [Quorum.parmi]). */
    val quorum: Quorum? get() = Quorum.parmi(nbSources, copiesDeclarees)

    /** Les copies exigées : celles du quorum s'il existe, sinon celles déclarées. */
    val copiesExigees: Int get() = quorum?.requis ?: copiesDeclarees

    /** Âge maximal des scans, en secondes. */
    val ageMaxScan: Int get() = json.optInt("age_max_scan_s")

    /** La grâce accordée au téléversement, en secondes. */
    val graceTeleversement: Long get() = json.optLong("grace_televersement_s", DefautsDePolitique.GRACE_TELEVERSEMENT_S)

    /** La fraîcheur attendue du scan local, en secondes (une heure par défaut). */
    val fraicheurScanLocal: Int get() = json.optInt("fraicheur_scan_local_s", DefautsDePolitique.FRAICHEUR_SCAN_LOCAL_S)

    // Nombres de scans de présence, d'absence et de disparition ; 1 par défaut.

    val scansPresence: Int get() = json.optInt("scans_presence", DefautsDePolitique.SCANS_EXIGES)
    /**
     * A missing or non-numeric value gives 1. These counts, ageMaxScan and copiesDeclarees reach
     * empreintePolitique through their defaults too. Changing a default therefore changes the
     * fingerprint of every policy that omits the key, and that fingerprint no longer matches its
     * stored approval.
     */
    val scansAbsence: Int get() = json.optInt("scans_absence", DefautsDePolitique.SCANS_EXIGES)
    val scansDisparu: Int get() = json.optInt("scans_disparu", DefautsDePolitique.SCANS_EXIGES)

    /** Le champ d'une source. */
    fun champDeSource(source: JSONObject, cle: String): String = source.texte(cle)

    companion object {
        /** La politique de ce JSON, ou null sans JSON. */
        fun de(json: JSONObject?): Politique? {
            // Only a null JSON gives null. Any object, even one without "exige", gives a Politique
            // with nbSources 0 and, by default, copiesDeclarees 0.
            if (json == null) return null
            return Politique(json)
        }
    }
}
