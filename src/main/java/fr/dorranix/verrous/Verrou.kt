package fr.dorranix.verrous

import java.util.concurrent.ConcurrentHashMap

/**
 * Verrou nommé, tenu par un simple `synchronized(verrou)`. Un registre garantit qu’une même
 * marque désigne toujours le même objet de tenue.
 *
 * @property nom nom du verrou, repris dans les messages d’erreur.
 */
class Verrou<M> private constructor(
    val nom: String,
    internal val conduite: Conduite
) {

    companion object {

        /**
         * Verrou unique de chaque marque.
         */
        private val uniques = ConcurrentHashMap<Class<*>, Verrou<*>>()

        /**
         * Conduite par défaut.
         */
        val conduiteParDefaut: Conduite = Conduite()

        /**
         * Le verrou unique de la marque `M`. La même marque rend toujours le même verrou. Une
         * marque déjà liée à un autre nom ou à une autre conduite lève une
         * [IllegalArgumentException].
         */
        inline fun <reified M> nomme(nom: String): Verrou<M> = nommer(M::class.java, nom, conduiteParDefaut)

        /**
         * Le verrou unique de la marque `M`. La même marque rend toujours le même verrou. Une
         * marque déjà liée à un autre nom ou à une autre conduite lève une
         * [IllegalArgumentException].
         */
        inline fun <reified M> nomme(nom: String, conduite: Conduite): Verrou<M> = nommer(M::class.java, nom, conduite)

        /**
         * Rend le verrou unique de `marque`, créé au premier appel.
         */
        @Suppress("UNCHECKED_CAST")
        fun <M> nommer(marque: Class<*>, nom: String, conduite: Conduite): Verrou<M> {
            // computeIfAbsent is atomic per key, so concurrent first calls get one instance. The
            // losing caller's nom and conduite are dropped, which is why the checks below exist.
            val verrou = uniques.computeIfAbsent(marque) { Verrou<Any?>(nom, conduite) } as Verrou<M>
            // On a mismatch, the registered verrou is kept.
            require(verrou.nom == nom) { "la marque ${marque.name} désigne déjà le verrou ${verrou.nom}, pas $nom" }
            // This compares by identity. Two separate Conduite() with equal fields are rejected,
            // while repeated default calls pass because they share conduiteParDefaut.
            require(verrou.conduite === conduite) { "la marque ${marque.name} désigne déjà un verrou avec une conduite différente" }
            return verrou
        }
    }
}
