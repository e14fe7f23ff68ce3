package fr.dorranix.safedelete.vues.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorranix.ecrans.Style
import fr.dorranix.neon.Palette
import fr.dorranix.neon.Types
import fr.dorranix.neon.fondDAtelier
import fr.dorranix.neon.lanterne
import fr.dorranix.neon.plaqueGravee
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.vues.commun.vignettes.Vignette

/** Le style Neon : les écrans Compose rendus dans la palette de Safe Delete. */
class StyleNeon(private val palette: Palette) : Style {

    @Composable
    override fun CadreDePlacard(actif: Boolean, contenu: @Composable () -> Unit) {
        // The background is applied before the safe-drawing inset, so it also fills behind the
        // system bars. The padding comes after the scroll, so the margins scroll with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .fondDAtelier(palette)
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 32.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { contenu() }
    }

    @Composable
    override fun GrandTitre(texte: String) {
        Text(
            text = texte,
            color = palette.corpsTexte,
            style = Types.pleinEcran,
            modifier = Modifier.padding(top = 6.dp, bottom = 14.dp),
        )
    }

    @Composable
    override fun Prose(texte: String, discrete: Boolean) {
        // A discreet paragraph uses the muted text colour but keeps the same body type.
        Text(
            text = texte,
            color = if (discrete) palette.corpsDiscret else palette.corpsTexte,
            style = Types.corps,
        )
    }

    @Composable
    override fun Note(texte: String) {
        Text(
            text = texte,
            color = palette.corpsDiscret,
            style = Types.detail,
            modifier = Modifier.padding(top = 16.dp),
        )
    }

    @Composable
    override fun Encadre(accentue: Boolean, contenu: @Composable () -> Unit) {
        // Accentué : la plaque prend la teinte « ne va pas ».
        val teinteBord = if (accentue) palette.neVaPas else null
        // The plaque is drawn before the inner padding, so it covers the padding area as well as
        // the content. When not accentuated, the edge tint passed is null.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .plaqueGravee(palette, teinteBord)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { contenu() }
    }

    @Composable
    override fun Selectionnable(contenu: @Composable () -> Unit) {
        SelectionContainer { contenu() }
    }

    /**
     * Any key that is not a Media draws nothing, so this slot stays empty.
     */
    @Composable
    override fun GrandApercu(cle: Any) {
        (cle as? Media)?.let { miniature -> Vignette(miniature, palette, dimension = 96.dp, modifier = Modifier.lanterne(palette)) }
    }
}
