package fr.dorranix.ecrans

import java.util.Collections

/** Fige la liste reçue pour qu'un contrat d'interface reste stable après sa publication. */
public fun <T> List<T>.copieFermee(): List<T> = Collections.unmodifiableList(ArrayList(this))

/** Expose les choix du groupe avec leur position. */
public fun GroupeDeChoix.positions(): List<IndexedValue<Choix>> = choix.withIndex().toList()

/**
 * Choisit la clé d'un élément : son identité si la page en fournit une, sinon son rang.
 *
 * Le rang n'est utilisé qu'en repli. Il assure que deux éléments sans identité placés sur des
 * lignes différentes conservent des clés distinctes.
 */
public fun <E : Any> Page<E>.cleOuRang(element: E, rang: Int): String {
    // A negative rank is rejected even when an identity makes the rank unused.
    require(rang >= 0) { "le rang doit être positif ou nul" }
    // For example, a null key at rank 2 gives "fr.dorranix.ecrans:rang:2", while key "a" gives the
    // identite key.
    return cle(element)?.let { ClesDeListe.identite(it) } ?: ClesDeListe.rang(rang)
}

/** Indique le texte à présenter quand la page ne décrit aucune ligne. */
public fun <E : Any> Page<E>.videAMontrer(): String? = messageVide?.takeIf { elements.isEmpty() }
