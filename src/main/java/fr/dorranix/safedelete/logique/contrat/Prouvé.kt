package fr.dorranix.safedelete.logique.contrat

import fr.dorranix.safedelete.logique.modele.Empreinte

/**
 * Un média relu dont le serveur a confirmé la sauvegarde, avec l'empreinte de sa politique.
 */
class Prouvé private constructor(val relu: Relu, val empreintePolitique: String) {
    companion object {
        /**
         * Only Sauvegardé yields a proof; Absent and Muet return null, which stops the deletion.
         */
        fun confirmer(relu: Relu, avis: (Empreinte) -> Avis): Prouvé? = when (val a = avis(relu.fraîche)) {
            is Avis.Sauvegardé -> Prouvé(relu, a.empreintePolitique)
            Avis.Absent, is Avis.Muet -> null
        }
    }
}
