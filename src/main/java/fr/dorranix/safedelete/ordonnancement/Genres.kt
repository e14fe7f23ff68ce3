/*
 * Fixed set of four task genres, with a lookup by name.
 */
package fr.dorranix.safedelete.ordonnancement

import fr.dorranix.ordonnanceur.Genre

/**
 * Les genres d'ouvrage de SafeDelete.
 */
object Genres {
    val SCAN = Genre("scan")
    val RELEVE = Genre("releve")
    val CAMPAGNE = Genre("campagne")
    val UNITAIRE = Genre("unitaire")

    val TOUS: List<Genre> = listOf(SCAN, RELEVE, CAMPAGNE, UNITAIRE)

    /**
     * Returns null for any name outside TOUS.
     */
    fun de(nom: String): Genre? = TOUS.firstOrNull { it.nom == nom }
}
