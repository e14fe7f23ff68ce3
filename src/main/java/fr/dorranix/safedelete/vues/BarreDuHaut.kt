/*
 * Draws the top app bar for the current screen, and swaps in a selection bar while files are being
 * selected. BarreDuHaut reads the destination, filter and selection from cadre.statut. It chooses
 * which bar to draw, and both bars send their clicks to cadre.gestes. Each click lambda is
 * remembered with cadre as its key. The lambda therefore stays the same across recompositions and
 * is rebuilt only when a different cadre arrives, so it never calls gestures on a cadre that has
 * been replaced.
 */
package fr.dorranix.safedelete.vues

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.dorranix.safedelete.etat.Destination
import fr.dorranix.safedelete.vues.commun.boutons.BoutonDePupitre
import fr.dorranix.safedelete.vues.commun.couleurs.Palette
import fr.dorranix.safedelete.vues.commun.types.Types
import fr.dorranix.safedelete.vues.contrat.Action
import fr.dorranix.safedelete.vues.contrat.Cadre

@Composable
fun BarreDuHaut(cadre: Cadre, palette: Palette) {
    // Only destination.nom is read from this value, and it becomes the bar's title.
    val destination = Vues.de(cadre.statut.destination)
    val selectionEnCours = cadre.statut.selection
    // Pendant une sélection de fichiers, la barre de sélection remplace la barre normale.
    if (selectionEnCours != null && cadre.statut.destination == Destination.FICHIERS) {
        // The early return keeps the normal bar from being drawn under the selection bar. The
        // selection bar is used only when a selection exists and the destination is FICHIERS; a
        // selection on any other destination still gets the normal bar.
        BarreDeSelection(cadre, selectionEnCours)
        return
    }
    TopAppBar(
        title = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = destination.nom,
                    style = Types.titreDeRangee,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The second line shows the active filter's name, and it appears only on the files
                // destination.
                if (cadre.statut.destination == Destination.FICHIERS) {
                    val nom = cadre.statut.filtre.nom
                    Text(
                        text = nom,
                        style = Types.etiquette,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        },
        actions = {
            val proposeSelection =
                cadre.statut.destination == Destination.FICHIERS && cadre.statut.filtre.peutSupprimer
            if (proposeSelection) {
                // The count comes from cadre.statut for the current filter. It decides whether the
                // button can be clicked, not whether it is shown.
                val total = cadre.statut.combienDans(cadre.statut.filtre)
                // An empty filter shows the button disabled: a total of 0 gives actif false, while
                // a total of 4 enables it.
                val actif = total > 0
                val cliquer =
                    remember(
                        key1 = cadre,
                        calculation = { { cadre.gestes.selectionner(null) } }
                    )
                // The button appears only when the filter allows deletion, and pressing it calls
                // selectionner with null.
                BoutonDePupitre(
                    texte = "Sélectionner",
                    nature = Action.Nature.NEUTRE,
                    palette = palette,
                    modifier = Modifier.padding(end = 12.dp),
                    tag = "selectionner",
                    actif = actif,
                    compact = true,
                    action = cliquer,
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            titleContentColor = palette.enteteTexte,
        )
    )
}

@Composable
private fun BarreDeSelection(cadre: Cadre, selectionEnCours: Set<Long>) {
    // This bar takes its colours from cadre.palette, since it receives no separate palette
    // parameter.
    val palette = cadre.palette
    // The title counts the selected ids: a set of 3 ids gives "3 Fichiers".
    val total = selectionEnCours.size
    val onAffiche = cadre.statut.combienDans(cadre.statut.filtre)
    TopAppBar(
        title = {
            val libelle = when (total) {
                // Only exactly one id takes the singular, so an empty set reads "0 Fichiers".
                1 -> "1 Fichier"
                else -> "$total Fichiers"
            }
            Text(
                text = libelle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Types.titreDeRangee
            )
        },
        navigationIcon = {
            val quitter = remember(
                key1 = cadre,
                calculation = { { cadre.gestes.sortirDeSelection() } }
            )
            IconButton(
                onClick = quitter,
                content = {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "Quitter la sélection",
                        tint = palette.navTexte
                    )
                }
            )
        },
        actions = {
            // Quand tout est déjà sélectionné, le bouton propose de tout désélectionner.
            val libelle = when {
                // The label compares the selection size with the filter's count. With 5 of 5
                // selected it reads "Aucun", and with 3 of 5 it reads "Tout". Both labels call the
                // same toutSelectionner gesture.
                total == onAffiche -> "Aucun"
                else -> "Tout"
            }
            val cliquer = remember(
                key1 = cadre,
                calculation = { { cadre.gestes.toutSelectionner() } }
            )

            BoutonDePupitre(
                texte = libelle,
                nature = Action.Nature.NEUTRE,
                palette = palette,
                modifier = Modifier.padding(end = 12.dp),
                compact = true,
                action = cliquer
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = palette.navFond,
            titleContentColor = palette.navTexte,
            navigationIconContentColor = palette.navTexte
        )
    )
}
