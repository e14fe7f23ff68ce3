package fr.dorranix.safedelete.vues.style

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.dorranix.ecrans.Detail
import fr.dorranix.ecrans.Fait
import fr.dorranix.ecrans.Plaque
import fr.dorranix.ecrans.Style
import fr.dorranix.ecrans.Ton
import fr.dorranix.neon.BoutonDePupitre
import fr.dorranix.neon.IntertitreDeConsole
import fr.dorranix.neon.Palette
import fr.dorranix.neon.Types
import fr.dorranix.neon.rememberBalise
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.vues.commun.vignettes.Vignette

class StyleNeon(
    val p: Palette,
    private val fabriquerRythme: () -> MesureParRythme,
) : Style {

    companion object {

        val HAUT_DE_TOUCHE: Dp

        /** La hauteur d'une touche. */
        val HAUTEUR_DE_TOUCHE: Dp

        val FORME_DE_FENETRE: CutCornerShape

        val VisualTransformationVide: VisualTransformation
    }

    @Composable
    override fun Fait(fait: Fait?) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = fait?.nom.orEmpty(),
                style = Types.corps,
                color = p.corpsDiscret,
            )
            // Le trait pointillé entre nom et valeur.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(1.dp)
                    .padding(horizontal = 8.dp)
                    .drawBehind {
                        // With no fait the row keeps its empty texts and size but draws no dotted
                        // line, so a null entry leaves a blank row.
                        if (fait == null) return@drawBehind
                        // The dash pattern is 2 dp drawn then 3 dp gap, drawn across the vertical
                        // middle of the 1 dp box at 25 % opacity.
                        drawLine(
                            color = p.corpsDiscret.copy(alpha = 0.25f),
                            start = Offset(0f, size.height / 2),
                            end = Offset(size.width, size.height / 2),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(2.dp.toPx(), 3.dp.toPx()),
                            ),
                        )
                    },
            )
            Text(
                text = fait?.valeur.orEmpty(),
                style = Types.titreDeRangee,
                color = teinte(fait?.ton ?: Ton.NEUTRE),
            )
        }
    }

    // ─── Plaque : le bouton de pupitre ──────────────────────────────────────

    @Composable
    override fun Plaque(
        plaque: Plaque,
        position: Int,
        reduit: Boolean,
        modifier: Modifier,
    ) {
        val sens = sens(plaque.sens)
        val suivi = plaque.suivi ?: "plaque"
        // The balise is remembered against these values, so a change to any of them yields a fresh
        // one; a null suivi falls back to the shared key "plaque".
        val balise = rememberBalise(
            suivi,
            fabriquerRythme,
            plaque.actif,
            plaque.precision,
            plaque.libelle,
            sens,
            plaque.identiteDAction,
        )
        // The button is clickable only while the plaque is actif and the balise allows re-arming;
        // when reduit, it is narrowed to a fixed 110 dp.
        BoutonDePupitre(
            plaque.libelle,
            sens,
            p,
            balise,
            if (reduit) modifier.width(110.dp) else modifier,
            plaque.precision,
            position,
            plaque.actif && balise.rearmementPermis,
            reduit,
            plaque.faire,
        )
    }

    @Composable
    override fun Intertitre(texte: String) {
        Box(Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp)) {
            IntertitreDeConsole(texte, p, true)
        }
    }

    @Composable
    override fun TitreDeRangee(texte: String, ton: Ton) {
        // One line only; the middle ellipsis keeps both the start and the end of a long title
        // visible.
        Text(
            text = texte,
            style = Types.titreDeRangee,
            color = teinte(ton),
            maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis,
        )
    }

    @Composable
    override fun DetailDeRangee(detail: Detail) {
        // A neutral detail uses the discreet body colour rather than the neutral tint; each
        // retrait level indents 12 dp, so retrait 2 gives 24 dp.
        Text(
            text = detail.texte,
            style = Types.detail,
            color = if (detail.ton == Ton.NEUTRE) p.corpsDiscret else teinte(detail.ton),
            modifier = Modifier.padding(start = (12 * detail.retrait).dp),
        )
    }

    @Composable
    override fun ValeurDeRangee(texte: String) {
        Text(
            text = texte,
            style = Types.detail,
            color = p.corpsDiscret,
        )
    }

    /**
     * Unselected rows stay transparent; selected ones get navTexte at 8 % opacity.
     */
    @Composable
    override fun fondDeRangee(selectionne: Boolean): Color =
        if (selectionne) p.navTexte.copy(alpha = 0.08f) else Color.Transparent

    @Composable
    override fun Apercu(cle: Any, taille: Dp, modifier: Modifier) {
        // A key that is not a Media draws nothing.
        val media = cle as? Media ?: return
        Vignette(media, p, taille, modifier)
    }
}
