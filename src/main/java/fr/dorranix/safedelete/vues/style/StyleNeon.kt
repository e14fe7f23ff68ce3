package fr.dorranix.safedelete.vues.style

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import fr.dorranix.ecrans.Bandeau
import fr.dorranix.ecrans.Plaque
import fr.dorranix.ecrans.Style
import fr.dorranix.neon.Palette
import fr.dorranix.neon.Types
import fr.dorranix.rythme.Rythme

class StyleNeon(val p: Palette, private val apercuVisible: Boolean = true) : Style {

    private val fabriquerRythme: () -> MesureParRythme = {
        MesureParRythme(Rythme())
    }

    override val fondDeLEcran get() = p.corpsFond
    override val fondDesBarres get() = p.navFond

    //region Coiffe
    @Composable
    override fun Coiffe(contenu: @Composable () -> Unit) {
        Column(
            modifier = Modifier
                .shadow(
                    elevation = 12.dp,
                    ambientColor = p.navTexte,
                    spotColor = p.navTexte,
                )
                .background(Brush.verticalGradient(listOf(p.tubeHaut, p.tubeBas))),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { contenu() }
    }
    //endregion

    //region Titre
    @Composable
    override fun Titre(titre: String, sousTitre: String?, onAllerEnArriere: (() -> Unit)?, plaque: Plaque?) {
        // With no back action, the bar is transparent and the title uses the header text colour.
        // With one, the bar uses the opaque nav colours.
        TopAppBar(
            title = { titreTitle(titre, sousTitre) },
            navigationIcon = { titreNavigation(onAllerEnArriere, this) },
            actions = { titreActions(plaque, this@StyleNeon) },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = if (onAllerEnArriere == null) Color.Transparent else p.navFond,
                navigationIconContentColor = p.navTexte,
                titleContentColor = if (onAllerEnArriere == null) p.enteteTexte else p.navTexte,
            ),
        )
    }
    //endregion

    //region Bandeau
    @Composable
    override fun Bandeau(bandeau: Bandeau) {
        val grave = bandeau.grave
        // The grave flag switches both the text and the fill to the error pair; otherwise both use
        // the warning pair.
        val teinte = if (grave) p.erreurTexte else p.avertissementTexte
        val fond = if (grave) p.erreur else p.avertissement
        Box(
            modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Modifier order sets the layers. The fill is painted first, then the stripes over it,
            // then the border. The inner 8/6dp padding keeps the text off the border, and the 4dp
            // bottom padding sits outside the fill.
            Text(
                text = bandeau.texte,
                style = Types.corps,
                color = teinte,
                modifier = Modifier
                    .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 4.dp)
                    .fillMaxWidth()
                    .background(fond, CutCornerShape(topEnd = 10.dp))
                    .let {
                        // Rayures diagonales en fond quand le bandeau est grave.
                        if (!grave) it else it.drawBehind {
                            val pas = 12.dp.toPx()
                            // Starting one height left of zero makes each 45° stroke, drawn from
                            // bottom-left up to the right, already cross the left edge. With a
                            // height of 30px, the first stroke runs from (-30, 30) to (0, 0).
                            var x = -size.height
                            while (x < size.width) {
                                // Stripes reuse the neVaPas border colour at 8% opacity, so they
                                // stay faint under the text.
                                val trait = p.neVaPas.copy(alpha = 0.08f)
                                drawLine(
                                    color = trait,
                                    start = Offset(x, size.height),
                                    end = Offset(x + size.height, 0f),
                                    strokeWidth = 4.dp.toPx()
                                )
                                // The step is 12dp in pixels and always positive, so the loop
                                // ends. For example, at density 2 (24px step), a 300px-wide,
                                // 30px-high band gets 14 strokes starting at -30, -6, 18 … 282.
                                x += pas
                            }
                        }
                    }
                    .border(1.dp, if (grave) p.neVaPas else p.aRegarder, CutCornerShape(topEnd = 10.dp))
                    .padding(horizontal = 8.dp, vertical = 6.dp)
            )
        }
    }
    //endregion

    companion object {
        val HAUT_DE_TOUCHE = 9.dp
        val HAUTEUR_DE_TOUCHE = 62.dp
        val FORME_DE_FENETRE: CutCornerShape = CutCornerShape(20.dp)
        val VisualTransformationVide = VisualTransformation.None
    }
}
