/*
 * Reports how an inventory mutation ended: nothing changed, storage refused it, or a change was
 * applied along with how many identities it touched.
 */
package fr.dorranix.inventaire

/** Résultat d'une méthode de mutation. */
sealed interface Mutation<out T> {
    data object SansChangement : Mutation<Nothing>

    data object PersistanceRefusee : Mutation<Nothing>

    class Appliquee<out T>(
        val changement: Changement<T>,
        val combien: Int,
    ) : Mutation<T> {
        init {
            // A count of zero is accepted only for a rebuild, for example rebuilding with an empty
            // list of entries.
            require(combien >= 0 && (combien > 0 || changement is Changement.Reconstruit)) {
                "une mutation appliquée doit avoir changé une entrée"
            }
        }
    }
}
