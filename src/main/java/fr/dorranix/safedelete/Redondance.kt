package fr.dorranix.safedelete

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
