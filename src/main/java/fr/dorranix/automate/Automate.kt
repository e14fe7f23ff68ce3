/*
 * Builds a deterministic automaton whose every edge carries a non-blank reason, then serves
 * lookups of the next state or the outgoing edges. The constructor copies its inputs into
 * read-only collections, indexes edges by source state and by (state, event) pair, and then checks
 * its structural rules, throwing IllegalArgumentException on the first one that fails. Queries on
 * an undeclared state throw; a missing edge yields null.
 */
package fr.dorranix.automate

import java.util.Collections

/** A deterministic automaton whose edges explain every state transition. */
class Automate<Etat : Enum<Etat>, Evenement : Enum<Evenement>> {
    val etats: Set<Etat>
    val depart: Etat
    val terminaux: Set<Etat>
    val aretes: List<Arete<Etat, Evenement>>

    private val sortiesParEtat: Map<Etat, List<Arete<Etat, Evenement>>>
    private val parCouple: Map<Pair<Etat, Evenement>, Arete<Etat, Evenement>>

    constructor(
        etats: Set<Etat>,
        depart: Etat,
        terminaux: Set<Etat>,
        aretes: List<Arete<Etat, Evenement>>,
    ) {
        this.etats = Collections.unmodifiableSet(LinkedHashSet(etats))
        this.depart = depart
        this.terminaux = Collections.unmodifiableSet(LinkedHashSet(terminaux))
        this.aretes = Collections.unmodifiableList(ArrayList(aretes))

        // Both indexes must be built before the checks below, because sorties and
        // atteignablesDepuis read sortiesParEtat during validation.
        sortiesParEtat = this.aretes
            .groupBy { it.depuis }
            .mapValues { (_, sortie) -> Collections.unmodifiableList(ArrayList(sortie)) }
        // associateBy keeps only the last edge for a repeated pair, so duplicates shrink the map:
        // with three edges where two share (A, x), the size is 2, not 3, and the check at 52
        // fails.
        parCouple = this.aretes.associateBy { it.depuis to it.par }

        require(this.etats.isNotEmpty()) { "l'automate doit déclarer au moins un état" }
        require(depart in this.etats) { "l'état de départ doit être déclaré" }
        require(this.terminaux.isNotEmpty()) { "l'automate doit avoir un état terminal" }
        require(this.terminaux.all { it in this.etats }) { "tout état terminal doit être déclaré" }
        require(this.aretes.all { it.depuis in this.etats && it.vers in this.etats }) {
            "toute arête doit relier deux états déclarés"
        }
        require(this.aretes.all { it.pourquoi.isNotBlank() }) {
            "toute arête doit dire pourquoi elle existe"
        }
        require(parCouple.size == this.aretes.size) {
            "un couple état-évènement ne peut désigner qu'une arête"
        }
        // Set equality ignores order, so the breadth-first result only needs the same members as
        // etats.
        require(atteignablesDepuis(depart) == this.etats) {
            "tout état doit être atteignable depuis le départ"
        }
        require(this.terminaux.all { sorties(it).isEmpty() }) {
            "un état terminal ne peut pas avoir de sortie"
        }
        require(this.etats.minus(this.terminaux).all { sorties(it).isNotEmpty() }) {
            "un état non terminal ne peut pas être un piège sans sortie"
        }
        // A terminal state passes because atteignablesDepuis always includes its starting state.
        require(this.etats.all { atteignablesDepuis(it).any(this.terminaux::contains) }) {
            "un terminal doit rester atteignable depuis chaque état"
        }
    }

    /** A missing edge is a normal answer, not an exception. */
    fun avancer(etat: Etat, evenement: Evenement): Etat? = arete(etat, evenement)?.vers

        /** Returns null when no edge leaves the state for this event. */
        fun arete(etat: Etat, evenement: Evenement): Arete<Etat, Evenement>? {
                // An undeclared state throws instead of returning null, which keeps null meaning
                // only "no edge".
                exigerEtatDeclare(etat)
                return parCouple[etat to evenement]
        }

    fun sorties(etat: Etat): List<Arete<Etat, Evenement>> {
        exigerEtatDeclare(etat)
        // States with no outgoing edge, such as terminals, have no group, hence the empty list.
        return sortiesParEtat[etat] ?: emptyList()
    }

    private fun exigerEtatDeclare(etat: Etat) {
        require(etat in etats) { "l'état consulté doit être déclaré" }
    }

    private fun atteignablesDepuis(depart: Etat): Set<Etat> {
        // The start is marked visited up front, so cycles back to it are not re-queued.
        val visites = linkedSetOf(depart)
        val aVisiter = ArrayDeque(listOf(depart))
        while (aVisiter.isNotEmpty()) {
            for (arete in sorties(aVisiter.removeFirst())) {
                if (visites.add(arete.vers)) aVisiter.add(arete.vers)
            }
        }
        return visites
    }
}
