package fr.dorranix.safedelete.logique.contrat

/**
 * Le contrat, comme DONNÉE : un arbre de questions au monde.
 */
sealed interface Plan<out R> {
    data class Fini<R>(val valeur: R) : Plan<R>
    /**
     * The answer to the question, of type Q, is passed to suite, which picks the next step.
     */
    class Demande<Q, R>(val question: Question<Q>, val suite: (Q) -> Plan<R>) : Plan<R>
}
