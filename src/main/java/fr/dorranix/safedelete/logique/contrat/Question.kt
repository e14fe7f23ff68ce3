/*
 * Lists the questions a plan can ask the world, each typed by its answer: a footprint, a server
 * opinion or an erased count.
 */
package fr.dorranix.safedelete.logique.contrat

import fr.dorranix.safedelete.logique.modele.Empreinte
import fr.dorranix.safedelete.logique.modele.Média

/**
 * La PAROLE de l'interpréteur n'est qu'un `sealed interface`.
 */
sealed interface Question<R> {
    data class Relire(val média: Média) : Question<Empreinte>

    data class Interroger(val empreinte: Empreinte) : Question<Avis>

    data class Effacer(val ordre: Ordre) : Question<Int>
}
