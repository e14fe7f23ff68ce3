/*
 * Draws a sort selector: a caption, then a row of equal-width tappable segments, one per Tri
 * entry, in the enum's declaration order. The active sort is read from cadre.statut.tri; tapping
 * another segment only calls cadre.gestes.trier, so the highlight moves when a cadre carrying the
 * new sort is composed. The fill, separators and underline are painted behind the row from the
 * active entry's index, not as backgrounds of the child boxes.
 */
package fr.dorranix.safedelete.vues

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dorranix.safedelete.etat.Tri
import fr.dorranix.safedelete.vues.commun.formes.Plaquette
import fr.dorranix.safedelete.vues.commun.types.Types
import fr.dorranix.safedelete.vues.contrat.Cadre

/**
 * Le sélecteur de tri.
 *
 * Un **contrôle segmenté** — une plaquette dont le segment actif est teinté par `--nav-fond`.
 * Pas d'animation au changement de tri.
 */
@Composable
fun ZoneTri(cadre: Cadre) {
    val palette = cadre.palette
    // Captured by both the draw lambda and each segment's click and styling, so drawing and
    // semantics agree on which segment is active.
    val triActif = cadre.statut.tri

    Text(
        "TRIER PAR",
        style = Types.etiquette,
        color = palette.corpsDiscret,
        modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp),
    )

    // Remembered so one shape instance is kept across recompositions and shared by the clip and
    // the border.
    val plaquette = remember { Plaquette() }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 4.dp)
            .height(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Clip comes before background so the neutral fill follows the shape; selectableGroup
        // groups the RadioButton children below for accessibility as a single choice.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clip(plaquette)
                .background(palette.neutre)
                .border(1.dp, palette.corpsDiscret, plaquette)
                .selectableGroup()
                .drawWithCache {
                    // Index of the active sort in declaration order, which is also the order the
                    // children are laid out in below.
                    val index = Tri.entries.indexOf(triActif)
                    // Matches the child boxes because each takes weight(1f) of the full width;
                    // e.g. 300px wide with three entries gives 100px, and index 1 fills x from 100
                    // to 200.
                    val largeur = size.width / Tri.entries.size
                    val fil = 1.dp.toPx()
                    onDrawBehind {
                        // « Le segment actif prend --nav-fond ».
                        drawRect(
                            color = palette.navFond,
                            topLeft = Offset(index * largeur, 0f),
                            size = Size(largeur, size.height),
                        )
                        // « Les séparateurs entre segments sont des filets de --corps-discret » :
                        // toutes les frontières entre segments.
                        repeat(Tri.entries.size - 1) { i ->
                            drawLine(
                                color = palette.corpsDiscret.copy(alpha = 0.45f),
                                start = Offset((i + 1) * largeur, 8f.dp.toPx()),
                                end = Offset((i + 1) * largeur, size.height - 8f.dp.toPx()),
                                strokeWidth = fil,
                            )
                        }
                        // Le soulignement du segment actif : un halo translucide de --nav-texte,
                        // puis un trait plein plus étroit par-dessus.
                        val grasTop = 5.dp.toPx()
                        // Halo inset 8dp on each side, spanning from 5dp to 0.5dp above the bottom
                        // edge.
                        drawRect(
                            color = palette.navTexte.copy(alpha = 0.25f),
                            topLeft = Offset(index * largeur + 8f.dp.toPx(), size.height - grasTop),
                            size = Size(largeur - 16f.dp.toPx(), 4.5f.dp.toPx()),
                        )
                        // Drawn after the halo so it sits on top: inset 10dp each side, from 4dp
                        // to 1.5dp above the bottom, inside the halo's band.
                        drawRect(
                            color = palette.navTexte,
                            topLeft = Offset(index * largeur + 10f.dp.toPx(), size.height - 4f.dp.toPx()),
                            size = Size(largeur - 20f.dp.toPx(), 2.5f.dp.toPx()),
                        )
                    }
                },
        ) {
            // Same iteration order as the drawing, so child i lines up with drawn segment i.
            for (tri in Tri.entries) {
                val actif = tri == triActif
                // Each segment is a RadioButton-role selectable whose selected flag is actif, so
                // exactly one segment reports as selected.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(
                            selected = actif,
                            enabled = true,
                            role = Role.RadioButton,
                            onClick = {
                                // Re-choisir le tri déjà actif ne fait rien.
                                if (!actif) cadre.gestes.trier(tri)
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null fontWeight leaves the weight from Types.detail in place, so only the
                    // active label is set to Medium.
                    Text(
                        text = tri.nom,
                        style = Types.detail,
                        color = if (actif) palette.navTexte else palette.corpsDiscret,
                        fontWeight = if (actif) FontWeight.Medium else null,
                    )
                }
            }
        }
    }
}
