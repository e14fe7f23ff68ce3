package fr.dorranix.safedelete

import org.json.JSONObject

/**
 * Le plus petit nombre de SYSTÈMES qui devraient se tromper ensemble, d'après
 * les copies exigées, les serveurs, les types de backend et les types de crawler.
 */
class Redondance(
    val copies: Int,
    val instances: Int,
    val typesBackend: Int,
    val typesCrawler: Int,
    val doublons: List<String>,
) {
    /** L'ensemble d'indépendance : le maillon le plus étroit fait foi. */
    val ensemble: Int = minOf(copies, instances, typesBackend, typesCrawler)

    /** Au moins deux systèmes qui auraient à se tromper ensemble, et aucun backend désigné deux fois. */
    val suffisante: Boolean get() = ensemble >= 2 && doublons.isEmpty()
}

fun redondance(pol: JSONObject): Redondance {
    val exige = pol.optJSONArray("exige")
    val sources = (0 until (exige?.length() ?: 0)).map { exige!!.getJSONObject(it) }
    val designes = sources.map { it.optString("backend_empreinte") }.filter { it.isNotBlank() }
    return Redondance(
        copies = pol.optInt("copies_minimum", 1),
        instances = sources.distincts("backend_empreinte"),
        typesBackend = sources.distincts("backend_type"),
        typesCrawler = sources.distincts("crawler_type"),
        // un même backend désigné par deux sources n'en fait pas deux témoins
        doublons = designes.groupingBy { it }.eachCount().filterValues { it > 1 }.keys.toList(),
    )
}

private fun List<JSONObject>.distincts(champ: String) =
    map { it.optString(champ) }.filter { it.isNotBlank() }.toSet().size

/** La politique exige-t-elle une redondance suffisante ? */
fun redondante(pol: JSONObject): Boolean = redondance(pol).suffisante

/** Ce que la politique protège, en clair, sans omission du cas faible. */
fun verdictRedondance(pol: JSONObject): String {
    val r = redondance(pol)
    if (r.doublons.isNotEmpty())
        return "DEUX SOURCES DÉSIGNENT LE MÊME BACKEND : on y scanne deux fois la " +
            "même chose, ce n'est pas de la redondance"
    if (r.suffisante)
        return "${r.ensemble} systèmes au moins doivent se tromper ensemble"
    return when {
        r.copies < 2 -> "UN SEUL système erroné suffit : une seule preuve est exigée"
        r.instances < 2 -> "UN SEUL serveur : rien ne le contredit"
        r.typesBackend < 2 -> "UN SEUL type de backend : un bogue de son client les frappe tous"
        r.typesCrawler < 2 -> "UN SEUL type de crawler : un bogue du code de relevé frappe " +
            "tout, même à travers deux backends"
        else -> "redondance insuffisante"
    }
}
