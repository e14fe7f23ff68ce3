package fr.dorranix.apercus

/**
 * Cache synchronisé et pondéré, qui expulse d'abord les entrées les moins
 * récemment utilisées.
 *
 * Le poids de chaque valeur est conservé avec elle afin de ne pas le
 * recalculer lors de son remplacement ou de son expulsion.
 */
internal class CachePondere<Cle : Any, Valeur : Any>(
    private val capacite: Long,
    private val poidsDe: (Valeur) -> Long,
) {
    private var poids = 0L

    /**
     * Access order: lire() also refreshes an entry, and iteration starts with the least recently
     * used.
     */
    private val valeurs = LinkedHashMap<Cle, Entree<Valeur>>(
        0,
        0.75f,
        true,
    )

    init {
        require(capacite > 0) { "la capacité doit être strictement positive" }
    }

    @Synchronized
    fun lire(cle: Cle): Valeur? = valeurs[cle]?.valeur

    @Synchronized
    fun deposer(cle: Cle, valeur: Valeur) {
        val poidsEntree = poidsDe(valeur)
        require(poidsEntree > 0) { "le poids d'une valeur doit être strictement positif" }

        // The old value is removed first. If the new value weighs more than the capacity, the key
        // is simply lost.
        valeurs.remove(cle)?.let { poids -= it.poids }
        if (poidsEntree > capacite) return

        // With capacity 100 and a new weight of 30, entries are evicted until the total is at most
        // 70. The loop ends because every entry weighs more than zero.
        val poidsMaximal = capacite - poidsEntree
        while (poids > poidsMaximal) {
            val premiere = valeurs.entries.first()
            poids -= premiere.value.poids
            valeurs.remove(premiere.key)
        }

        valeurs[cle] = Entree(valeur, poidsEntree)
        poids += poidsEntree
    }

    private data class Entree<Valeur>(
        val valeur: Valeur,
        val poids: Long,
    )
}
