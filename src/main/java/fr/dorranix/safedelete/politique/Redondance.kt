package fr.dorranix.safedelete.politique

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
