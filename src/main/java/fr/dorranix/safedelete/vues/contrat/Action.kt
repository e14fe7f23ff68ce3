package fr.dorranix.safedelete.vues.contrat

import fr.dorranix.ecrans.Sens
import fr.dorranix.safedelete.etat.Geste

/** Une action d'une vue. *Ce qu'elle fait* [faire] lui appartient ; [geste] en est
 * la clef. [nature] est le *sens* de l'action, [cout] ce qu'elle coûte, s'il est dit. */
class Action(
    val libelle: String,
    val geste: Geste,
    val nature: Sens = Sens.NEUTRE,
    val cout: String? = null,
    val faire: () -> Unit,
) {
    /**
     * Left empty so that factory functions can be declared as extensions on Action.Companion.
     */
    companion object
}
