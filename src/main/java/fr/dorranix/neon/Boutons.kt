package fr.dorranix.neon

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Plaque octogonale des clés de pupitre.
val FormePlaque = CutCornerShape(12.dp)

// Coins du serti, un peu moins coupés que ceux de la plaque.
private val FormeSertie = CutCornerShape(10.dp)

/**
 * Clé de pupitre : plaque octogonale teintée selon la nature, bordée et
 * accompagnée d'une sous-balise d'état. S'étire sur toute la largeur, sauf si
 * [compacte].
 *
 * @param nature nature de la clé, qui fixe ses couleurs.
 * @param balise état affiché par la sous-balise et par le halo de la plaque.
 * @param precision sous-titre affiché sous le libellé lorsqu'il n'est pas vide.
 * @param lignesDePrecision nombre de lignes réservées au sous-titre, pour que
 * les clés d'un même espace aient la même hauteur.
 */
@Composable
fun BoutonDePupitre(
    libelle: String,
    nature: Sens,
    palette: Palette,
    balise: Balise,
    modifier: Modifier = Modifier,
    precision: String? = null,
    lignesDePrecision: Int = 0,
    enabled: Boolean = true,
    compacte: Boolean = false,
    onClick: () -> Unit,
) {
    // A neutral key has no accent, so it gets no shadow, stripes, edge or highlights, and a thin
    // discreet border.
    val accent = when (nature) {
        Sens.NEUTRE -> null
        Sens.AFFIRMATIF -> palette.vaBien
        Sens.ARRET -> palette.neVaPas
    }
    val fond = when (nature) {
        Sens.NEUTRE -> palette.neutre
        Sens.AFFIRMATIF -> palette.affirmatif
        Sens.ARRET -> palette.arret
    }
    val contenu = when (nature) {
        Sens.NEUTRE -> palette.neutreTexte
        else -> palette.surCouleur
    }
    // Fond atténué lorsque la clé est désactivée.
    val fondEffectif = if (enabled) fond else fond.attenue(0.45f)

    // Ombre colorée sur les clés actives et teintées.
    val portee = modifier
        .then(if (compacte) Modifier else Modifier.fillMaxWidth())
        .then(
            if (enabled && accent != null)
                Modifier.shadow(10.dp, FormePlaque, clip = false, ambientColor = accent, spotColor = accent)
            else Modifier,
        )
        .drawWithCache {
            // These paths depend on the size and are only rebuilt when the cache is invalidated.
            val fin = 1.dp.toPx()
            val ornee = FormePlaque
            // Contour de la forme, agrandi ou réduit de l'écartement donné.
            fun chemin(forme: CutCornerShape, ecartement: Float): Path = Path().apply {
                addOutline(
                    forme.createOutline(
                        Size(size.width + ecartement, size.height + ecartement),
                        layoutDirection,
                        this@drawWithCache,
                    ),
                )
            }
            val sertissage = chemin(ornee, 0f)
            // It is 6dp smaller, and it is drawn shifted by 3dp on both axes, which leaves it
            // inset 3dp on every side.
            val sertieOmbre = chemin(FormeSertie, -6.dp.toPx())
            // Deux tracés agrandis de la plaque forment le halo de la balise.
            val deplacementPrincipal = 5.dp.toPx()
            val traceSecondaire = chemin(ornee, deplacementPrincipal)
            val traceTertiaire = chemin(ornee, deplacementPrincipal * 2f)
            val tailleTrame = 14.dp.toPx()
            onDrawWithContent {
                // The presence is read during drawing, so a change redraws the key without
                // rebuilding the cached paths.
                val energie = balise.presence.floatValue
                // Neutral keys have no accent, so their halo always uses the unstable colour.
                val stabilite = if (accent == null) {
                    palette.instable
                } else {
                    lerp(accent, palette.instable, energie)
                }
                // Enabled tinted keys keep a full halo even when the presence is 0. Other keys
                // show a halo only while the presence is above 0.
                val intensitePlaque = if (enabled && accent != null) maxOf(1f, energie) else energie
                if (intensitePlaque > 0f) {
                    val abaissement = 2.5.dp.toPx()
                    // The path is 5dp larger but anchored at the origin. Shifting it back by half,
                    // 2.5dp, centres it so it sticks out 2.5dp on every side.
                    translate(-abaissement, -abaissement) {
                        drawPath(
                            traceSecondaire,
                            color = stabilite,
                            alpha = intensitePlaque * 0.22f,
                            style = Stroke(width = 2.2.dp.toPx()),
                        )
                    }
                    // This is half of the 10dp growth of the third path, so it is centred like the
                    // second.
                    val decalage = 5.dp.toPx()
                    translate(-decalage, -decalage) {
                        drawPath(
                            traceTertiaire,
                            color = stabilite,
                            alpha = intensitePlaque * 0.1f,
                            style = Stroke(width = 2.2.dp.toPx()),
                        )
                    }
                }
                // The halo is drawn first, so the fill hides its inner part. The fill comes before
                // the content, so the label stays on top.
                drawPath(sertissage, fondEffectif)
                drawContent()
                // The stripes, offset edge and highlights come after the content and are drawn
                // over the label.
                if (enabled && accent != null) {
                    if (nature == Sens.ARRET) {
                        // Hachures des clés d'arrêt, bornées à la plaque.
                        clipPath(sertissage) {
                            // Traits blancs obliques couvrant l'intervalle [depart, largeur].
                            fun trame(opacite: Float, depart: Float, largeur: Float) {
                                val rayures = 14.dp.toPx()
                                // Starting one plate height to the left means slanted strokes
                                // already cover the start of the interval. Anything outside is cut
                                // by the clip.
                                var x = depart - size.height
                                while (x < largeur) {
                                    drawLine(
                                        Color.White.copy(alpha = opacite),
                                        start = Offset(x, size.height),
                                        end = Offset(x + rayures, 0f),
                                        strokeWidth = 1.5.dp.toPx(),
                                    )
                                    // The step is always positive, so the loop ends.
                                    x += 6.dp.toPx()
                                }
                            }
                            trame(0.08f, 0f, size.width)
                            // Hachures plus marquées sur une bande de chaque côté.
                            listOf(0f, size.width - tailleTrame).forEach { debut ->
                                clipRect(left = debut, right = debut + tailleTrame) {
                                    trame(0.25f, debut, debut + tailleTrame)
                                }
                            }
                        }
                    }
                    // Liseré décalé et deux reflets : clair en haut, sombre en bas.
                    translate(3.dp.toPx(), 3.dp.toPx()) {
                        drawPath(sertieOmbre, accent, alpha = 0.35f, style = Stroke(fin))
                    }
                    drawLine(
                        Color.White.copy(alpha = 0.18f),
                        start = Offset(size.width * 0.18f, 1.5.dp.toPx()),
                        end = Offset(size.width * 0.82f, 1.5.dp.toPx()),
                        strokeWidth = fin,
                    )
                    drawLine(
                        Color.Black.copy(alpha = 0.22f),
                        start = Offset(14.dp.toPx(), size.height - 2.5.dp.toPx()),
                        end = Offset(size.width - 14.dp.toPx(), size.height - 2.5.dp.toPx()),
                        strokeWidth = fin,
                    )
                }
            }
        }
        .then(
            // La bordure longe l'octogone de la plaque.
            if (accent == null) {
                // These widths, 1dp neutral and 1.5dp tinted, are the ones passed to sousBalise.
                // Change them together.
                Modifier.border(1.dp, palette.corpsDiscret, FormePlaque)
            } else {
                Modifier.border(
                    1.5.dp,
                    if (enabled) accent else accent.attenue(0.45f),
                    FormePlaque,
                )
            },
        )
        .sousBalise(balise, palette, FormePlaque, if (accent == null) 1.dp else 1.5.dp)

    val rembourrage = if (compacte) PaddingValues(horizontal = 10.dp, vertical = 6.dp)
    else PaddingValues(horizontal = 20.dp, vertical = 12.dp)
    Button(
        onClick = onClick,
        modifier = portee,
        enabled = enabled,
        shape = FormePlaque,
        colors = couleursBouton(fond, contenu),
        contentPadding = rembourrage,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val sousTitre = precisionAMontrer(precision)
            // Sans sous-titre, la moitié des lignes réservées passe au-dessus du
            // libellé pour le garder centré.
            val lignesDeSeparation = if (sousTitre == null) lignesDePrecision / 2 else 0
            // Half is rounded down. With 3 reserved lines and no subtitle, 1 blank line goes above
            // the label and 2 below, so the key still spans 3 lines.
            if (lignesDeSeparation > 0) {
                Text(
                    text = "",
                    maxLines = lignesDeSeparation,
                    minLines = lignesDeSeparation,
                    style = Types.detail,
                )
            }
            // A compact key uses the small style so the label fits its reduced padding.
            Text(text = libelle, style = if (compacte) Types.detail else LocalTextStyle.current)
            // The subtitle gets the reserved lines minus those above, so the height is the same
            // with or without a subtitle. Text longer than that is cut with an ellipsis.
            if (lignesDePrecision > 0) {
                Text(
                    text = sousTitre.orEmpty(),
                    modifier = Modifier.padding(top = 2.dp),
                    style = Types.detail,
                    textAlign = TextAlign.Center,
                    maxLines = lignesDePrecision - lignesDeSeparation,
                    minLines = lignesDePrecision - lignesDeSeparation,
                    overflow = TextOverflow.Ellipsis,
                )
            } else if (sousTitre != null) {
                Text(
                    text = sousTitre,
                    modifier = Modifier.padding(top = 2.dp),
                    style = Types.detail,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Renvoie la précision, ou null si elle est absente ou vide.
 */
fun precisionAMontrer(precision: String?): String? =
    precision?.takeUnless { it.isBlank() }
