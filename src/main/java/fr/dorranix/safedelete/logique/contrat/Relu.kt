package fr.dorranix.safedelete.logique.contrat

import fr.dorranix.safedelete.logique.modele.Empreinte
import fr.dorranix.safedelete.logique.modele.Média

/** Un média relu, avec l'empreinte fraîche obtenue à la relecture. */
class Relu private constructor(val média: Média, val fraîche: Empreinte) {
    companion object {
        /**
         * A null fingerprint from the reread gives no Relu, so no proof can follow.
         */
        fun relire(média: Média, relecture: (Média) -> Empreinte?): Relu? = relecture(média)?.let { Relu(média, it) }
    }
}
