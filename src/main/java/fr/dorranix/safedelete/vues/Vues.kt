package fr.dorranix.safedelete.vues

import fr.dorranix.safedelete.etat.Destination
import fr.dorranix.safedelete.vues.contrat.Vue
import fr.dorranix.safedelete.vues.fichiers.VueFichiers
import fr.dorranix.safedelete.vues.politique.VuePolitique
import fr.dorranix.safedelete.vues.reglages.VueReglages
import fr.dorranix.safedelete.vues.tableau.VueTableauDeBord
import fr.dorranix.safedelete.vues.taches.VueTaches

/** Les vues de l'application. */
object Vues {
    /** Toutes les destinations, dans l'ordre de leur déclaration. */
    val toutes: List<Destination> = Destination.entries

    /** L'étagère d'une destination — un `when`, donc exhaustif : une destination de plus et ceci ne compile plus. */
    fun de(destination: Destination): Vue = when (destination) {
        // Each branch yields a single shared object, so repeated calls for one destination return
        // the same instance.
        Destination.TABLEAU -> VueTableauDeBord
        Destination.FICHIERS -> VueFichiers
        Destination.TACHES -> VueTaches
        Destination.REGLAGES -> VueReglages
        Destination.POLITIQUE -> VuePolitique
    }
}
