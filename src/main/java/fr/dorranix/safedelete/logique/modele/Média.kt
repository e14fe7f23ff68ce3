/*
 * Holds a local media reference, its fingerprints (at most one per algorithm, checked at
 * construction), a name and a seen-at value. Equality and hashing cover all four.
 */
package fr.dorranix.safedelete.logique.modele

import java.util.Collections
import java.util.LinkedHashSet

/**
 * Immuable : corriger une empreinte, c'est produire un autre média.
 */
class Média(
    val référence: RéférenceLocale,
    empreintes: Set<Empreinte>,
    val nom: String,
    val vuLe: Long = 0L,
) {
    /**
     * Copied into a LinkedHashSet, so later changes to the caller's set do not show here, and
     * insertion order is kept.
     */
    val empreintes: Set<Empreinte> = Collections.unmodifiableSet(LinkedHashSet(empreintes))

    init {
        val algorithmes = this.empreintes.map { it.algorithme }
        require(algorithmes.size == algorithmes.toSet().size) {
            "un média ne peut pas porter deux empreintes du même algorithme"
        }
    }

    fun empreinte(algorithme: String): Empreinte? = empreintes.firstOrNull { it.algorithme == algorithme }

    override fun equals(other: Any?): Boolean =
        other is Média && référence == other.référence && empreintes == other.empreintes &&
            nom == other.nom && vuLe == other.vuLe

    override fun hashCode(): Int =
        ((référence.hashCode() * 31 + empreintes.hashCode()) * 31 + nom.hashCode()) * 31 + vuLe.hashCode()

    override fun toString(): String =
        "Média(référence=$référence, empreintes=$empreintes, nom=$nom, vuLe=$vuLe)"
}
