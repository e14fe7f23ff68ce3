/*
 * Builds the view that lists files whose backup is not proven, taking every value from the status
 * held in the frame. It provides a count, a header and one row per entry. Each entry pairs a Media
 * with a reason string. Rows carry only a label and no button, so nothing can be deleted from this
 * view.
 */
package fr.dorranix.safedelete.vues.nonsauvegardees

import fr.dorranix.ecrans.Rangee
import fr.dorranix.safedelete.etat.avertissementDeListe
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.vues.commun.fraicheur.horodatagePasse
import fr.dorranix.safedelete.vues.commun.libelles.decrireRefus
import fr.dorranix.safedelete.vues.commun.libelles.conclusionDeListe
import fr.dorranix.safedelete.vues.commun.libelles.poidsDeListe
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.Vue

/** « Non sauvegardées » — fichiers jamais vus sur les sauvegardes : aucune suppression possible ici. */
object VueNonSauvegardees : Vue {
    override val nom = "Non sauvegardées"
    override val laListeSeRemplitPendantUnScan = true

    override fun compte(cadre: Cadre): Int = cadre.statut.manquants.size

    override fun entete(cadre: Cadre): String {
        val s = cadre.statut
        // The header joins these parts in order: the entry count, the total weight of each pair's
        // Media size, the last-pass timestamp, the list warning for the current state, and a
        // conclusion that is given "Rien à signaler." for use when the list is empty.
        return "Fichiers dont la sauvegarde N'EST PAS prouvée — " +
            s.manquants.size + poidsDeListe(s.manquants.map { it.first.taille }) +
            ". Jamais vus sur vos sauvegardes. Aucune suppression ici." +
            horodatagePasse(s) + avertissementDeListe(s.etat()) +
            conclusionDeListe(s.passeLe, s.manquants.isEmpty(), "Rien à signaler.")
    }

    override fun elements(cadre: Cadre): List<Pair<Media, String>> = cadre.statut.manquants

    override fun rangee(cadre: Cadre, element: Any): Rangee {
        // The element must be one of the Pair<Media, String> values returned by elements; any
        // other type makes this cast throw ClassCastException.
        val (media, raison) = element as Pair<Media, String>
        // Pas d'action de suppression sur cette vue.
        return Rangee(libelle = decrireRefus(media, raison, "non_sauvegarde"))
    }
}
