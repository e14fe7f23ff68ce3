package fr.dorranix.safedelete.vues.style

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.dorranix.ecrans.Onglet
import fr.dorranix.ecrans.Style
import fr.dorranix.neon.Palette
import fr.dorranix.neon.Types
import fr.dorranix.neon.rememberBalise
import fr.dorranix.neon.regleDeBalise

/**
 * Style drawn with a Palette; with no rhythm factory given, the factory returns null.
 */
class StyleNeon(
    private val palette: Palette,
    /**
     * Fabrique le rythme de mesure des balises (ou rien).
     */
    private val fabriquerRythme: () -> MesureParRythme? = { null },
) : Style {

    @Composable
    override fun LigneEphemere(texte: String, alpha: Float, actif: Boolean, lignes: Int) {
        // Balise de la ligne d'état, renouvelée à chaque nouveau texte.
        val balise = rememberBalise("ligne-d-etat", fabriquerRythme, texte)
        // Curseur clignotant en fin de ligne : alpha 1 ↔ 0 à rythme constant.
        val curseur = if (actif) {
            // 500 ms each way, so one full blink takes 1 s.
            rememberInfiniteTransition("curseur").animateFloat(
                initialValue = 1f, targetValue = 0f,
                animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
                label = "battement",
            )
        } else {
            // Keeps curseur a float state in both branches; this value is never drawn, because the
            // cursor modifier is only added when actif.
            remember { mutableFloatStateOf(0f) }
        }
        Row(
            Modifier
                .fillMaxWidth()
                // Même fond que la barre de navigation.
                .background(palette.navFond)
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .alpha(alpha)
                .regleDeBalise(balise, palette, moteurDuree = (-2).dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Le témoin : un tiret plein entouré d'un liseré translucide, dont la couleur
            // glisse de l'encre de navigation vers « instable » selon la présence de la balise.
            Box(
                Modifier
                    .width(3.dp)
                    .height(12.dp)
                    .drawBehind {
                        val anneauPx = 1.dp.toPx()
                        // Presence 0 gives the navigation ink, 1 gives « instable ».
                        val trame = lerp(
                            palette.navTexte, palette.instable, balise.presence.floatValue,
                        )
                        // Le liseré déborde du tiret d'un pixel-dp de chaque côté.
                        drawRect(
                            color = trame.copy(alpha = 0.35f),
                            topLeft = Offset(-anneauPx, -anneauPx),
                            size = Size(
                                size.width + anneauPx * 2, size.height + anneauPx * 2,
                            ),
                        )
                        // The solid dash is drawn after the ring so it covers the ring's inner
                        // part.
                        drawRect(trame)
                    },
            )
            // With minLines equal to maxLines, the line keeps the height of lignes lines whatever
            // the text, so the bar does not jump.
            Text(
                texte,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .then(if (!actif) Modifier else Modifier.drawBehind {
                        // Cursor 2 dp wide and 14 dp high, centred vertically, 4 dp past the
                        // measured end of the text.
                        drawRect(
                            color = palette.navTexte.copy(alpha = curseur.value),
                            topLeft = Offset(
                                size.width + 4.dp.toPx(),
                                size.height / 2 - 7.dp.toPx(),
                            ),
                            size = Size(2.dp.toPx(), 14.dp.toPx()),
                        )
                    }),
                color = MaterialTheme.colorScheme.primary,
                style = Types.detail,
                maxLines = lignes,
                minLines = lignes,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    /**
     * Pupitre Neon : barre de navigation Material sur le fond de navigation, avec un
     * soulignement animé sous l'onglet actif.
     */
    @Composable
    override fun Pupitre(onglets: List<Onglet>, position: Int) {
        // Position animée du soulignement, en nombre d'onglets.
        val patin by animateFloatAsState(
            position.coerceAtLeast(0).toFloat(), tween(250), label = "patin",
        )
        val navTexte = palette.navTexte
        NavigationBar(
            Modifier.drawWithContent {
                // Content is drawn first, so the underline sits over the items.
                drawContent()
                // Soulignement sous l'onglet actif, posé sur un halo translucide plus large.
                val large = size.width / onglets.size.coerceAtLeast(1)
                val rectLargeur = large * .42f
                // Centres the underline on the tab. Example: 400 px wide, 4 tabs, patin 1: large
                // 100, width 42, rectX = 150 − 21 = 129.
                val rectX = large * (patin + .5f) - rectLargeur / 2
                // Measured from the top of the bar: 9 + 6 = 15 dp down.
                val rectY = HAUT_DE_TOUCHE.toPx() + 6.dp.toPx()
                // The halo extends 2 dp beyond each side and 1 dp above and below the 2.5 dp bar
                // (4.5 = 2.5 + 1 + 1).
                drawRect(
                    color = navTexte.copy(alpha = 0.25f),
                    topLeft = Offset(rectX - 2.dp.toPx(), rectY - 1.dp.toPx()),
                    size = Size(4.dp.toPx() + rectLargeur, 4.5f.dp.toPx()),
                )
                drawRect(
                    color = navTexte,
                    topLeft = Offset(rectX, rectY),
                    size = Size(rectLargeur, 2.5f.dp.toPx()),
                )
            },
            containerColor = palette.navFond,
            // Material appose sinon un voile tonal sur la surface.
            tonalElevation = 0.dp,
        ) {
            // Only the item whose index equals position is selected; a negative position selects
            // none, while the underline, whose target is held at 0 or more, stays under the first
            // tab.
            onglets.forEachIndexed { i, onglet ->
                NavigationBarItem(
                    selected = i == position,
                    onClick = { onglet.cliquer() },
                    icon = { onglet.SymboleOngletVif() },
                    label = { onglet.Legende() },
                    alwaysShowLabel = true,
                )
            }
        }
    }

    private companion object {
        /** Le haut de la touche : l'assise du soulignement du pupitre. */
        val HAUT_DE_TOUCHE = 9.dp
    }
}
