package fr.dorranix.ecrans

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Côté de l'aperçu (image ou carré de couleur) de chaque rangee (dp). */
val COTE_D_APERCU: Dp = 44.dp

/** Côté de la coche posée en bas à droite de l'aperçu (dp). */
val COTE_DE_COCHE: Dp = 22.dp

/**
 * Dessine une `Rangee` sur une ligne de liste (intertitre ou rangee). Une rangee
 * dispose ses blocs autour du titre : la `valeur`, le `bouton` et le
 * `bouton-secondaire` à droite (boutons empilés, chacun sous la valeur),
 * l'`apercu` + la coche à gauche, les `details` sous le titre.
 *
 * Le toucher opère par mutation exclusive : `basculer` coche/décoche, `ouvrir`
 * ouvre l'objet. Une rangee basculable non cochable mais qui s'ouvre s'ouvre au
 * toucher et bascule sur un long-appui.
 */
@Composable
fun LigneDeListe(rangee: Rangee, style: Style) {
    // Section headers return early: no click, colours or slots.
    if (rangee.estIntertitre) {
        style.Intertitre(rangee.titre)
        return
    }

    // A null `cochee` (not checkable) gets the same background as an unchecked row.
    val colors = ListItemDefaults.colors(containerColor = style.fondDeRangee(rangee.cochee == true))
    val basculerOk = rangee.basculer != null
    val ouvrirOk = rangee.ouvrir != null
    val cochee = rangee.cochee == true
    // Toucher → mutation exclusive : rangee cochable → basculer ; basculable avec
    // `ouvrir` → ouvrir (long-appui → basculer) ; sinon `ouvrir` → ouvrir.
    val clic: Modifier = if (basculerOk && rangee.cochee != null) {
        // Keyed on `rangee`, so a new lambda is made only when the row changes; the `!!` holds
        // because the captured row is the key checked above.
        val action = remember(rangee) { { rangee.basculer!!() } }
        Modifier.clickable(onClick = action)
    } else if (basculerOk && ouvrirOk) {
        val basculerRangee = remember(rangee) { { rangee.basculer!!() } }
        val ouvrirRangee = remember(rangee) { { rangee.ouvrir!!() } }
        // Tap opens, long press toggles.
        Modifier.combinedClickable(onClick = ouvrirRangee, onLongClick = basculerRangee)
    } else if (ouvrirOk) {
        val action = remember(rangee) { { rangee.ouvrir!!() } }
        Modifier.clickable(onClick = action)
    } else {
        // No action at all: the row is not clickable.
        Modifier
    }

    // An empty list gives null, so ListItem reserves no supporting slot.
    val details: (@Composable () -> Unit)? =
        if (rangee.details.isEmpty()) null
        else {
            {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    rangee.details.forEach { detail -> style.DetailDeRangee(detail) }
                }
            }
        }

    val finDeLigne: (@Composable () -> Unit)? =
        if (rangee.valeur == null && rangee.bouton == null && rangee.boutonSecondaire == null) null
        else {
            {
                // Valeur en tête, puis les boutons empilés dessous, le tout aligné à droite.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End,
                ) {
                    rangee.valeur?.let { texte -> style.ValeurDeRangee(texte) }
                    rangee.bouton?.let { texte ->
                        val activeBouton = rangee.actif && rangee.action != null
                        // Precondition: a row with `bouton` must carry `identiteDAction`, or this
                        // throws IllegalArgumentException during composition.
                        val identite = requireNotNull(rangee.identiteDAction)
                        val actionBouton: () -> Unit = remember(rangee) { { rangee.action?.invoke() } }
                        style.Plaque(
                            Plaque(
                                libelle = texte,
                                actif = activeBouton,
                                identiteDAction = identite,
                                faire = actionBouton,
                            ),
                            0,
                            true,
                            Modifier.padding(top = 4.dp),
                        )
                    }
                    rangee.boutonSecondaire?.let { texte ->
                        val activeSecondaire = rangee.actionSecondaire != null
                        // Same precondition for the secondary button and
                        // `identiteDActionSecondaire`.
                        val identite = requireNotNull(rangee.identiteDActionSecondaire)
                        val actionSecondaire: () -> Unit = remember(rangee) { { rangee.actionSecondaire?.invoke() } }
                        style.Plaque(
                            Plaque(
                                libelle = texte,
                                actif = activeSecondaire,
                                identiteDAction = identite,
                                faire = actionSecondaire,
                            ),
                            0,
                            true,
                            Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
        }

    // L'aperçu porte la coche de sélection, posée au coin bas-droit de l'aperçu
    // lorsque la rangee est cochable.
    val apercu: (@Composable () -> Unit)? =
        rangee.apercu?.let {
            {
                Box(modifier = Modifier.size(COTE_D_APERCU), contentAlignment = Alignment.TopStart) {
                    style.Apercu(rangee.apercu, COTE_D_APERCU, modifier = Modifier)
                    // False still draws an unchecked mark; only null hides it.
                    if (rangee.cochee != null) {
                        style.Coche(cochee, Modifier.align(Alignment.BottomEnd).size(COTE_DE_COCHE))
                    }
                }
            }
        }

    ListItem(
        modifier = clic,
        leadingContent = apercu,
        headlineContent = { style.TitreDeRangee(rangee.titre, rangee.tonDuTitre) },
        supportingContent = details,
        trailingContent = finDeLigne,
        colors = colors,
    )
}
