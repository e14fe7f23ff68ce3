package fr.dorranix.inventaire

import java.util.Collections

/**
 * Un changement d'inventaire. Ajout, retrait et reconstruction se lisent à un endroit.
 */
sealed interface Changement<out T> {
    /** [ids] ne contient que les identités réellement retirées. */
    class Retrait(ids: Set<String>) : Changement<Nothing> {
        /**
         * Copying into a LinkedHashSet keeps the caller's order, and later changes to the caller's
         * set do not show here.
         */
        val ids: Set<String> = Collections.unmodifiableSet(LinkedHashSet(ids))
    }

    /** [entrees] ne contient que les identités réellement ajoutées ou remplacées, dans leur ordre. */
    class Ajout<T : Any>(entrees: List<Entree<T>>, copier: (T) -> T) : Changement<T> {
        /**
         * Each charge goes through copier, so listeners receive copier's result rather than the
         * object that was passed in.
         */
        val entrees: List<Entree<T>> =
            Collections.unmodifiableList(
                entrees.map { entree ->
                    Entree(entree.id, copier(entree.charge))
                },
            )
    }

    /**
     * Reconstruction complète. `ids` porte l'état final après remplacement. Une reconstruction
     * identique ne publie rien.
     */
    class Reconstruit(ids: Set<String>) : Changement<Nothing> {
        val ids: Set<String> = Collections.unmodifiableSet(LinkedHashSet(ids))
    }
}
