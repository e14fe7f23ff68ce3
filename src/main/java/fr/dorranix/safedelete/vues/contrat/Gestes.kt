/*
 * Lists the requests a view can send to the machine. Views reach it through Cadre.gestes and call
 * it from Action callbacks, as VueFichiers does with reinterroger, toutSupprimer, supprimerUne and
 * annulerLaSuppression.
 */
package fr.dorranix.safedelete.vues.contrat

import fr.dorranix.safedelete.etat.Destination
import fr.dorranix.safedelete.etat.Filtre
import fr.dorranix.safedelete.etat.Tri
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.taches.GesteDeTache

/** Ce qu'une vue peut demander à la machine. */
interface Gestes {
    fun examiner()
    fun reinterroger()
    fun rafraichirLaPolitique()
    fun filtrer(f: Filtre)
    fun accorderLesPermissions()
    /**
     * supprimerUne and annulerLaSuppression take the same Media, so VueFichiers.fiche can offer to
     * cancel an item that is still waiting in the queue.
     */
    fun supprimerUne(media: Media)
    fun annulerLaSuppression(media: Media)
    fun toutSupprimer()
    fun selectionner(media: Media?)
    fun sortirDeSelection()
    fun toutSelectionner()
    fun supprimerLaSelection()
    fun approuver()
    fun arreter()
    fun retirerApprobation()
    fun agirSurTache(cle: String, geste: GesteDeTache)
    fun enregistrerReglages(api: String, cle: String)
    fun dire(quoi: String)
    fun trier(t: Tri)
    fun aller(ou: Destination)
}
