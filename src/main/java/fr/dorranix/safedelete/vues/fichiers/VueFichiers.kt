/*
 * Renders the device's files under the filter held by the status, reading everything from
 * cadre.statut. elements hands out (Media, motif) pairs that rangee unpacks again. entete, chiffre
 * and messageVide each describe that same filtered list. actions and fiche send taps to
 * cadre.gestes, and deletion is offered only when the filter's peutSupprimer allows it. implicite
 * adds an outcome for filters whose meaning is not written on each line.
 */
package fr.dorranix.safedelete.vues.fichiers

import fr.dorranix.ecrans.Fait
import fr.dorranix.ecrans.Rangee
import fr.dorranix.ecrans.Sens
import fr.dorranix.safedelete.etat.Filtre
import fr.dorranix.safedelete.etat.Geste
import fr.dorranix.safedelete.etat.Statut
import fr.dorranix.safedelete.format.Duree
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.Politique
import fr.dorranix.safedelete.vues.commun.actions.actionDeScan
import fr.dorranix.safedelete.vues.commun.fraicheur.etatDesScans
import fr.dorranix.safedelete.vues.commun.libelles.conclusionDeListe
import fr.dorranix.safedelete.vues.commun.libelles.poidsDeListe
import fr.dorranix.safedelete.vues.commun.libelles.resumer
import fr.dorranix.safedelete.vues.commun.libelles.decrire
import fr.dorranix.safedelete.vues.contrat.Action
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.Vue

/** Les fichiers de l'appareil, sous un filtre. */
object VueFichiers : Vue {
    override val nom = "Fichiers"
    override val laListeSeRemplitPendantUnScan = true

    /**
     * faits adds at most two entries, one for each optional age.
     */
    override val faitsReserves: Int = 2

    override fun entete(cadre: Cadre): String {
        val statut = cadre.statut
        // This when is an expression with no else branch, so it must cover every Filtre value to
        // compile.
        val nature = when (statut.filtre) {
            Filtre.SUPPRIMABLES -> "Fichiers VÉRIFIÉS présents sur toutes les sources exigées."
            Filtre.NON_SAUVEGARDEES -> "Fichiers dont la sauvegarde N'EST PAS prouvée — " +
                "jamais vus sur vos sauvegardes. Aucune suppression ici."
            Filtre.DISPARUES -> "Fichiers qu'une source détenait et ne détient plus. " +
                "Aucune suppression ici."
            Filtre.INDECISES -> "Fichiers sur lesquels le système ne conclut pas. " +
                "Aucune suppression ici."
        }
        // The scan-state text is appended with no separator added here.
        return nature + etatDesScans(statut)
    }

    override fun chiffre(cadre: Cadre): String? {
        val fichiers = cadre.statut.fichiersDuFiltre()
        // The plural starts above one: 0 gives "0 fichier", 1 gives "1 fichier", 3 gives "3
        // fichiers".
        val pluriel = if (fichiers.size > 1) "s" else ""
        return "${fichiers.size} fichier$pluriel" +
            poidsDeListe(fichiers.map { it.first.taille })
    }

    override fun messageVide(cadre: Cadre): String? {
        val statut = cadre.statut
        // A non-empty list gets no message, so the text below appears only when the filter matches
        // nothing.
        if (statut.fichiersDuFiltre().isNotEmpty()) return null
        val raison = when (statut.filtre) {
            Filtre.SUPPRIMABLES -> "Aucun fichier n'est prouvé sauvegardé."
            Filtre.INDECISES -> "Rien en suspens."
            else -> "Rien à signaler."
        }
        // Trimming and then ifBlank turns an all-blank conclusion into null, which means there is
        // nothing to say.
        return conclusionDeListe(statut.passeLe, true, raison)
            .trim().ifBlank { null }
    }

    /**
     * With an unknown policy this is 2. With a three-source policy it is 3 + 2 = 5.
     */
    override fun lignesDEntete(cadre: Cadre): Int =
        (Politique.de(cadre.statut.politique)?.nbSources ?: 0) + 2

    override fun faits(cadre: Cadre): List<Fait> {
        val statut = cadre.statut
        return buildList {
            statut.ageVerdicts?.let { add(Fait("Vérification la plus ancienne", Duree.lisible(it))) }
            if (statut.ageScanLocal >= 0) {
                add(Fait("Âge du scan local", Duree.lisible(statut.ageScanLocal)))
            }
        }
    }

    /**
     * These are (Media, motif) pairs typed as Any, which rangee casts back.
     */
    override fun elements(cadre: Cadre): List<Any> = cadre.statut.fichiersDuFiltre()

    override fun rangee(cadre: Cadre, element: Any): Rangee {
        // At runtime the cast checks only that the element is a Pair, not its type arguments. Any
        // other element throws ClassCastException.
        @Suppress("UNCHECKED_CAST")
        element as Pair<Media, String>
        val (media, motif) = element
        return resumer(cadre.statut, media, motif, implicite(cadre.statut))
    }

    override fun actions(cadre: Cadre): List<Action> = buildList {
        add(Action("Rafraîchir les verdicts", Geste.REINTERROGER,
            cout = "ne touche pas au téléphone : quelques secondes.") { cadre.gestes.reinterroger() },
        )
        add(actionDeScan(cadre))
        // Bulk deletion is shown only when the filter permits deletion and no selection is active.
        // Its count comes from supprimables, not from the filtered list.
        if (cadre.statut.filtre.peutSupprimer && cadre.statut.selection == null) {
            val n = cadre.statut.supprimables.size
            add(Action("Supprimer les $n vérifiés", Geste.TOUT_SUPPRIMER, Sens.AFFIRMATIF) {
                cadre.gestes.toutSupprimer()
            })
        }
    }

    override fun compte(cadre: Cadre): Int? = null

    /** La fiche d'un fichier, avec son geste de suppression selon l'état de la file. */
    fun fiche(cadre: Cadre, media: Media, motif: String): Rangee {
        val statut = cadre.statut
        val rangee = decrire(statut, media, motif.ifBlank { null }, implicite(statut))
        if (!statut.filtre.peutSupprimer) return rangee
        // The branches are tried in order, so an obstacle hides the queue state. A queued item
        // shows its queue state even if it is also listed as waiting for the system or out of
        // reach.
        return when {
            statut.obstacle(Geste.SUPPRIMER_UNE) != null ->
                rangee.avec("Supprimer ce fichier", Geste.SUPPRIMER_UNE to media.id, false)
            // The item being processed gets no cancel option. Other queued items do.
            media.id in statut.fileDAttente -> if (media.id == statut.enTraitement) {
                rangee.avec("en cours…", Geste.SUPPRIMER_UNE to media.id, false)
            } else {
                // Encore en attente : la suppression peut être annulée.
                rangee.avec("en attente", Geste.SUPPRIMER_UNE to media.id, false)
                    .etAussi("Annuler", "annuler-suppression" to media.id) {
                        cadre.gestes.annulerLaSuppression(media)
                    }
            }
            media.id in statut.attendentLeSysteme ->
                rangee.avec("autorisation…", Geste.SUPPRIMER_UNE to media.id, false)
            media.id in statut.horsDAtteinte ->
                rangee.avec("hors d'atteinte", Geste.SUPPRIMER_UNE to media.id, false)
            else -> rangee.avec("Supprimer ce fichier", Geste.SUPPRIMER_UNE to media.id) {
                cadre.gestes.supprimerUne(media)
            }
        }
    }

    /** L'issue que la liste porte par le filtre, invisible sur la ligne. */
    private fun implicite(statut: Statut): String? =
        when (statut.filtre) {
            // These two filters have outcomes that are not shown on the line, so they are passed
            // to resumer and decrire.
            Filtre.NON_SAUVEGARDEES -> "non_sauvegarde"
            Filtre.DISPARUES -> "disparition"
            else -> null
        }
}
