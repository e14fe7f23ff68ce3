/*
 * Builds the screen for media the system cannot yet conclude on, from the frame's status. It
 * mirrors the disappeared-files screen, but its header also reports the state of the scans and has
 * no closing note. Each row is built with the whole status alongside the media and source.
 */
package fr.dorranix.safedelete.vues.indecises

import fr.dorranix.ecrans.Rangee
import fr.dorranix.safedelete.etat.avertissementDeListe
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.vues.commun.fraicheur.etatDesScans
import fr.dorranix.safedelete.vues.commun.fraicheur.horodatagePasse
import fr.dorranix.safedelete.vues.commun.libelles.conclusionDeListe
import fr.dorranix.safedelete.vues.commun.libelles.decrireIndecise
import fr.dorranix.safedelete.vues.commun.libelles.poidsDeListe
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.Vue

/** Les indécises : l'aveu que le système ne sait pas encore. Rien ne se supprime d'ici. */
object VueIndecises : Vue {
    override val nom = "Indécises"
    override val laListeSeRemplitPendantUnScan = true

    override fun compte(cadre: Cadre): Int? = cadre.statut.indecises.size

    override fun entete(cadre: Cadre): String {
        val statut = cadre.statut
        // The header chains the count and summed sizes, the fixed "no deletion here" notice,
        // freshness, the list warning, scan state and an empty-list conclusion, in that order.
        return statut.indecises.run {
            "Fichiers sur lesquels le système ne conclut pas — ${size}${poidsDeListe(map { it.first.taille })}. " +
                    "Aucune suppression ici." +
                    horodatagePasse(statut) +
                    avertissementDeListe(statut.etat()) +
                    etatDesScans(statut) +
                    conclusionDeListe(statut.passeLe, statut.indecises.isEmpty(), vide = "Rien en suspens.")
        }
    }

    override fun elements(cadre: Cadre): List<Pair<Media, String>> = cadre.statut.indecises

    /**
     * Unlike the disappeared rows, the description also receives cadre.statut, so it can depend on
     * more than the pair itself.
     */
    override fun rangee(cadre: Cadre, element: Any): Rangee =
        (element as Pair<Media, String>).let { (media, source) ->
            Rangee(lignes = decrireIndecise(cadre.statut, media, source))
        }
}
