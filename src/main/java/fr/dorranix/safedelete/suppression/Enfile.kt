package fr.dorranix.safedelete.suppression

import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.EmpreinteApprouvee

/**
 * Une entrée de la [File] : la cible parquée, sa preuve, et le geste qui l'a
 * demandée, avec son libellé. Son état suit le [CycleDEntree].
 */
class Enfile(
    val media: Media,
    /** L'empreinte approuvée qui a fondé l'ajout. */
    val empreinteApprouvee: EmpreinteApprouvee,
    val geste: String,
    val libelleDuGeste: String,
) {
    /**
     * This is changed only by avancer, so it follows legal CycleDEntree edges.
     */
    var etat: EtatDEntree = EtatDEntree.EN_ATTENTE
        private set

    /**
     * `true` tant que l'entrée est en attente : l'annulation est alors un geste
     * ordinaire. `false` en vol comme une fois terminée.
     */
    val annulable: Boolean get() = CycleDEntree.avancer(etat, EvenementDEntree.ANNULATION) != null

    /** Une transition illégale est refusée, jamais forcée. */
    internal fun avancer(par: EvenementDEntree): Boolean {
        // When there is no edge the state stays as it is and false is returned; otherwise the new
        // state is stored and true is returned.
        return CycleDEntree.avancer(etat, par)?.let { etat = it } != null
    }
}
