/*
 * Shows a "filter by" picker with one chip per `Filtre` entry, laid out two per row at equal
 * width. Each chip reads its count and its selected state from `cadre.statut` and calls
 * `cadre.gestes.filtrer` when tapped. Chips act as radio buttons: a chip is selected only when its
 * entry equals `statut.filtre`. A left stripe drawn behind the label marks the selected chip and
 * dims for empty filters.
 */
package fr.dorranix.safedelete.vues

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.dorranix.safedelete.etat.Filtre
import fr.dorranix.safedelete.vues.commun.formes.Plaquette
import fr.dorranix.safedelete.vues.commun.types.Types
import fr.dorranix.safedelete.vues.contrat.Cadre

@Composable
fun ZoneFiltres(cadre: Cadre) {
    val palette = cadre.palette
    Column(
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("FILTRER PAR", style = Types.etiquette, color = palette.corpsDiscret,
             modifier = Modifier.padding(bottom = 6.dp))
        // Rows are filled in enum order, so five entries give rows of 2, 2 and 1; the lone last
        // chip still has weight 1f and so spans the full row.
        Filtre.entries.chunked(2).forEach { rangee ->
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                rangee.forEach { filtre ->
                    Puce(filtre, cadre, Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun Puce(filtre: Filtre, cadre: Cadre, modifier: Modifier) {
    val palette = cadre.palette
    val statut = cadre.statut
    // Read at every recomposition, so the label and the stripe's dimming follow the current
    // status.
    val combienDans = statut.combienDans(filtre)
    val selected = statut.filtre == filtre
    // One shape instance per chip is kept across recompositions and shared by the clip and the
    // border, so both follow the same outline.
    val forme = remember { Plaquette() }

    // The outer box sets a 48dp row height and centres the 32dp chip inside it.
    Box(modifier = modifier.height(48.dp), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier.fillMaxWidth().height(32.dp).clip(forme)
                .selectable(selected, onClick = { cadre.gestes.filtrer(filtre) }, role = Role.RadioButton)
                .background(if (selected) palette.navBouton else palette.neutre)
                .border(if (selected) 1.5.dp else 1.dp, if (selected) palette.navTexte else palette.corpsDiscret, forme)
                .drawWithCache {
                    // Barre verticale à gauche : pleine avec halo si la puce est choisie, en contour sinon.
                    val stripeW = 3.dp.toPx()
                    val stripeX = 6.dp.toPx()
                    val stripeY = 8.dp.toPx()
                    // With the 32dp chip this gives 32 − 16 = 16dp, so the stripe runs from y =
                    // 8dp to 24dp and sits vertically centred.
                    val stripeH = size.height - 16.dp.toPx()
                    val contour = 1.dp.toPx()
                    onDrawBehind {
                        if (selected) {
                            // Faint halo, outset 2.5dp sideways and 2dp vertically: x from 3.5dp
                            // to 11.5dp around a stripe at 6dp to 9dp.
                            drawRect(
                                palette.navTexte.copy(alpha = 0.16f),
                                topLeft = Offset(stripeX - 2.5.dp.toPx(), stripeY - 2.dp.toPx()),
                                size = Size(stripeW + 5.dp.toPx(), stripeH + 4.dp.toPx()),
                            )
                            // A 1dp ring drawn over the halo and under the solid fill, giving
                            // three layers from light to solid.
                            drawRect(
                                palette.navTexte.copy(alpha = 0.35f),
                                topLeft = Offset(stripeX - contour, stripeY - contour),
                                size = Size(stripeW + 2 * contour, stripeH + 2 * contour),
                            )
                            drawRect(palette.surCouleur, topLeft = Offset(stripeX, stripeY), size = Size(stripeW, stripeH))
                        } else {
                            // An unselected chip gets only an outline, drawn at 35% alpha when its
                            // count is zero.
                            drawRect(
                                palette.corpsDiscret.copy(alpha = if (combienDans > 0) 1f else 0.35f),
                                topLeft = Offset(stripeX, stripeY),
                                size = Size(stripeW, stripeH),
                                style = Stroke(width = contour),
                            )
                        }
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            // When the lists are not complete, the count is followed by an ellipsis, e.g. "Name
            // (12…)" instead of "Name  (12)".
            val suffixe = if (statut.listesCompletes) ")" else "…)"
            Text(
                "${filtre.nom}  ($combienDans$suffixe",
                style = Types.detail,
                color = if (selected) palette.navBoutonTexte else palette.corpsDiscret,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                modifier = Modifier.padding(start = 16.dp, end = 12.dp),
            )
        }
    }
}
