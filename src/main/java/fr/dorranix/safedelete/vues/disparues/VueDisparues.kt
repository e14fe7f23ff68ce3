/*
 * Builds the screen for media that a source held and no longer holds, reading everything from the
 * status carried by the frame. The header chains the count and total size, the freshness line, the
 * list warning and a conclusion. It adds a note about backups only when the list is non-empty.
 * Each row unpacks one media–source pair into description lines.
 */
package fr.dorranix.safedelete.vues.disparues

import fr.dorranix.ecrans.Rangee
import fr.dorranix.safedelete.etat.avertissementDeListe
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.vues.commun.fraicheur.horodatagePasse
import fr.dorranix.safedelete.vues.commun.libelles.conclusionDeListe
import fr.dorranix.safedelete.vues.commun.libelles.decrireRefus
import fr.dorranix.safedelete.vues.commun.libelles.poidsDeListe
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.Vue

/** Les disparues : des fichiers qu'une source détenait et ne détient plus. On constate, on signale. */
object VueDisparues : Vue {
    override val nom = "Disparues"
    override val laListeSeRemplitPendantUnScan = true

    /**
     * Never null here: it is the list size, so an empty list gives 0.
     */
    override fun compte(cadre: Cadre): Int? = cadre.statut.disparues.size

    override fun entete(cadre: Cadre): String {
        val statut = cadre.statut
        // Inside run, size and map refer to the disparues list; the total weight sums the taille
        // of each pair's media.
        return statut.disparues.run {
            "Fichiers qu'une source détenait et ne détient plus — ${size}${poidsDeListe(map { it.first.taille })}." +
                    horodatagePasse(statut) +
                    avertissementDeListe(statut.etat()) +
                    conclusionDeListe(
                        statut.passeLe,
                        statut.disparues.isEmpty(),
                        vide = "Rien à signaler.",
                    ) + if (statut.disparues.isEmpty()) {
                ""
            } else {
                "\nCe n'est pas un problème de fichier, c'est un problème de sauvegarde. Chaque " +
                        "cas est signalé au serveur pour enquête."
            }
        }
    }

    override fun elements(cadre: Cadre): List<Pair<Media, String>> = cadre.statut.disparues

    /**
     * The element is expected to be one of the pairs returned by elements, so the destructuring
     * gives the media and the source that held it.
     */
    override fun rangee(cadre: Cadre, element: Any): Rangee =
        (element as Pair<Media, String>).let { (media, source) -> Rangee(lignes = decrireRefus(media, source)) }
}
