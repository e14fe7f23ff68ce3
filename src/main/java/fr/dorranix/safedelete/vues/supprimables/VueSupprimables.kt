/*
 * Builds the view of files verified present on every required source, read from the frame's
 * status. Rows can offer a per-file delete button, and there is also one bulk action. Whether a
 * row gets a button, and whether that button is enabled, depends on the status: the blocking
 * obstacle for single deletion, the queue, the item being processed, the items waiting on the
 * system, and the items out of reach. Both the row button and the bulk action call the frame's
 * gestures.
 */
package fr.dorranix.safedelete.vues.supprimables

import fr.dorranix.ecrans.Rangee
import fr.dorranix.safedelete.etat.Geste
import fr.dorranix.safedelete.etat.avertissementDeListe
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.vues.commun.fraicheur.etatDesScans
import fr.dorranix.safedelete.vues.commun.fraicheur.horodatagePasse
import fr.dorranix.safedelete.vues.commun.libelles.decrire
import fr.dorranix.safedelete.vues.commun.libelles.conclusionDeListe
import fr.dorranix.safedelete.vues.commun.libelles.poidsDeListe
import fr.dorranix.safedelete.vues.contrat.Action
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.Vue

/** « Supprimables » — vérifiés sauvegardés : supprimer un à un, ou tout d'un coup. */
object VueSupprimables : Vue {
    override val nom = "Supprimables"
    override val laListeSeRemplitPendantUnScan = true

    override fun compte(cadre: Cadre): Int = cadre.statut.supprimables.size

    override fun entete(cadre: Cadre): String {
        val s = cadre.statut
        // After the count, weight, timestamp, scan state, warning and conclusion, a final
        // paragraph saying no deletion is possible is added only when politiqueApprouvee is false.
        // Otherwise an empty string is appended.
        return "Fichiers VÉRIFIÉS présents sur toutes les sources exigées — " +
            s.supprimables.size + poidsDeListe(s.supprimables.map { it.taille }) +
            horodatagePasse(s) +
            etatDesScans(s) +
            avertissementDeListe(s.etat()) +
            conclusionDeListe(s.passeLe, s.supprimables.isEmpty(), "Aucun fichier n'est prouvé sauvegardé.") +
            if (!s.politiqueApprouvee)
                "\n\nAUCUNE SUPPRESSION N'EST POSSIBLE : la politique de sécurité n'a pas été " +
                    "approuvée sur cet appareil. Voir « Politique »."
            else ""
    }

    override fun elements(cadre: Cadre): List<Media> = cadre.statut.supprimables

    override fun rangee(cadre: Cadre, element: Any): Rangee {
        val media = element as Media
        val s = cadre.statut
        val libelle = decrire(s, media)
        // The branches are checked in order, and the first match wins. For example, a media that
        // is both queued and in horsDAtteinte shows the queue label, not "hors d'atteinte". An
        // obstacle to SUPPRIMER_UNE hides every row's button, whatever that row's own state is.
        return when {
            // Suppression bloquée → ligne sans bouton.
            s.obstacle(Geste.SUPPRIMER_UNE) != null -> Rangee(libelle = libelle)
            // For a queued media, the label is "en cours…" only when its id equals enTraitement.
            // Any other queued media shows "en attente", and both buttons are disabled.
            s.fileDAttente.contains(media.id) -> Rangee(
                libelle = libelle,
                boutonActif = false,
                boutonLibelle = if (media.id == s.enTraitement) "en cours…" else "en attente",
            )
            s.attendentLeSysteme.contains(media.id) -> Rangee(
                libelle = libelle,
                boutonActif = false,
                boutonLibelle = "autorisation…",
            )
            s.horsDAtteinte.contains(media.id) -> Rangee(
                libelle = libelle,
                boutonActif = false,
                boutonLibelle = "hors d'atteinte",
            )
            else -> Rangee(
                libelle = libelle,
                boutonLibelle = "Supprimer",
            ) { cadre.gestes.supprimerUne(media) }
        }
    }

    /**
     * There is a single bulk action, tagged Geste.TOUT_SUPPRIMER and marked AFFIRMATIF. Its lambda
     * calls the frame's toutSupprimer.
     */
    override fun actions(cadre: Cadre): List<Action> = listOf(
        Action(
            "Tout supprimer",
            Geste.TOUT_SUPPRIMER,
            Action.Nature.AFFIRMATIF,
        ) { cadre.gestes.toutSupprimer() },
    )
}
