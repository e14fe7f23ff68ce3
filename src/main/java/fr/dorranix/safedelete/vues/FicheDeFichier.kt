package fr.dorranix.safedelete.vues

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import fr.dorranix.ecrans.Feuille
import fr.dorranix.ecrans.Plaque
import fr.dorranix.ecrans.PoserLaFeuille
import fr.dorranix.ecrans.Sens
import fr.dorranix.ecrans.Style
import fr.dorranix.safedelete.etat.Cause
import fr.dorranix.safedelete.etat.Destination
import fr.dorranix.safedelete.etat.Geste
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.fichiers.VueFichiers

/**
 * Poseur de la fiche d'un fichier précis.
 *
 * Elle vit tant que le fichier se trouve dans la liste du filtre
 * courant : s'il en sort, la fiche se ferme d'elle-même.
 *
 * Sous son en-tête, elle dit pourquoi la suppression est barrée, quand
 * elle l'est et que la liste courante est celle des fichiers.
 */
@Composable
fun FicheDeFichier(
    cadre: Cadre,
    media: Media,
    causesAnnoncees: Set<Cause>,
    style: Style,
    fermer: () -> Unit,
) {
    val entree = cadre.statut.fichiersDuFiltre().firstOrNull { (fichier, _) -> fichier.id == media.id }
    // Keyed on whether the file is still listed, so the effect reruns only when that changes, and
    // it closes the sheet after composition rather than during it.
    LaunchedEffect(entree == null) {
        if (entree == null) fermer()
    }

    // Nothing is drawn while the close is pending.
    if (entree == null) return

    val rangee = VueFichiers.fiche(cadre, entree.first, entree.second)
    val plaques = buildList {
        rangee.bouton?.let { bouton ->
            add(
                Plaque(
                    libelle = bouton,
                    sens = Sens.AFFIRMATIF,
                    actif = rangee.actif && rangee.action != null,
                    suivi = "fiche",
                    identiteDAction = requireNotNull(rangee.identiteDAction),
                    faire = { rangee.action?.invoke() },
                ),
            )
        }
        rangee.boutonSecondaire?.let { secondaire ->
            add(
                Plaque(
                    libelle = secondaire,
                    actif = rangee.actionSecondaire != null,
                    identiteDAction = requireNotNull(rangee.identiteDActionSecondaire),
                    faire = { rangee.actionSecondaire?.invoke() },
                ),
            )
        }
    }

    // No message when deletion is both offered and unblocked.
    val motif = if (rangee.bouton != null && cadre.statut.obstacle(Geste.SUPPRIMER_UNE) == null) {
        null
    } else if (cadre.statut.destination != Destination.FICHIERS) {
        // Le motif n'est posé que depuis la liste des fichiers.
        null
    } else {
        motifDeLAbsence(cadre, causesAnnoncees)
    }

    PoserLaFeuille(
        feuille = Feuille(
            apercu = entree.first,
            titre = rangee.titre,
            details = rangee.details,
            plaques = plaques,
            note = motif,
        ),
        style = style,
        fermer = fermer,
    )
}

/** Pourquoi la suppression est barrée ; rien si la cause de l'obstacle est déjà annoncée. */
private fun motifDeLAbsence(cadre: Cadre, causesAnnoncees: Set<Cause>): String? {
    // With no obstacle, this point is reached only when the main button is absent, so the message
    // blames the list rather than the gesture.
    val obstacle = cadre.statut.obstacle(Geste.SUPPRIMER_UNE)
        ?: return "Cette liste ne supprime rien : ces fichiers ne sont pas prouvés sauvegardés. Voir « Supprimables »."
    // A cause already announced elsewhere is not repeated here, but an obstacle with no cause
    // always shows its message.
    return if (obstacle.cause != null && obstacle.cause in causesAnnoncees) {
        null
    } else {
        obstacle.motif
    }
}
