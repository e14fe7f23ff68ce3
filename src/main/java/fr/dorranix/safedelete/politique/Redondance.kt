package fr.dorranix.safedelete.politique

import fr.dorranix.api.texte
import org.json.JSONObject

/**
 * Ce à quoi une politique engage, au juste : les copies, les serveurs, les
 * types de backend et de crawler, et les sources en double.
 */
class Redondance(
    /** Les copies exigées. */
    val copies: Int,
    /** Les serveurs distincts qui les portent. */
    val instances: Int,
    /** Les types de backend distincts qui les hébergent. */
    val typesBackend: Int,
    /** Les types de crawler distincts qui les relèvent. */
    val typesCrawler: Int,
    /** Les empreintes de backend que plusieurs sources désignent. */
    val doublons: List<String>,
) {
    /**
     * Le nombre de systèmes qui doivent se tromper ensemble : le plus petit
     * des quatre comptes.
     */
    val ensemble: Int = minOf(copies, instances, typesBackend, typesCrawler)

    /**
     * Vrai si au moins deux systèmes doivent se tromper ensemble et qu'aucune
     * source n'est en double.
     */
    val suffisante: Boolean get() = ensemble >= 2 && doublons.isEmpty()
}

/** Dénombre la redondance d'une politique. */
fun redondance(pol: JSONObject): Redondance {
    val politique = Politique(pol)
    // Non-object entries are dropped here, whereas empreintePolitique keeps them as empty lines.
    val sources = politique.sourcesLisibles

    val empreintes = sources.map { it.texte("backend_empreinte") }
    // Blank fingerprints never count as duplicates: ["a", "a", "", " "] gives ["a"].
    val doublons = empreintes.filter { it.isNotBlank() }
        .groupingBy { it }.eachCount().filter { it.value > 1 }.keys.toList()

    return Redondance(
        copies = politique.copiesExigees,
        instances = redondanceDistincts(sources, "backend_empreinte"),
        typesBackend = redondanceDistincts(sources, "backend_type"),
        typesCrawler = redondanceDistincts(sources, "crawler_type"),
        doublons = doublons,
    )
}

/** Le nombre de valeurs distinctes et non vides d'un champ des sources. */
private fun redondanceDistincts(sources: List<JSONObject>, cle: String) =
    sources.map { it.texte(cle) }.filter { it.isNotBlank() }.toSet().size

/** Vrai si la redondance de cette politique suffit. */
fun redondante(pol: JSONObject): Boolean = redondance(pol).suffisante

/** Le verdict sur la redondance : la première raison pour laquelle elle cède, s'il y en a une. */
fun verdictRedondance(pol: JSONObject): String {
    val r = redondance(pol)
    return when {
        // Duplicates are checked before suffisante, and the failure reasons follow in a fixed
        // order, so only the first one that applies is reported. For example, copies 3 with
        // instances 1 reports the single server.
        r.doublons.isNotEmpty() ->
            "DEUX SOURCES DÉSIGNENT LE MÊME BACKEND : on y scanne deux fois la même " +
                    "chose, ce n'est pas de la redondance"
        r.suffisante ->
            "${r.ensemble} systèmes au moins doivent se tromper ensemble"
        r.copies < 2 ->
            "UN SEUL système erroné suffit : une seule preuve est exigée"
        r.instances < 2 ->
            "UN SEUL serveur : rien ne le contredit"
        r.typesBackend < 2 ->
            "UN SEUL type de backend : un bogue de son client les frappe tous"
        r.typesCrawler < 2 ->
            "UN SEUL type de crawler : un bogue du code de relevé frappe tout, " +
                    "même à travers deux backends"
        else -> "redondance insuffisante"
    }
}
