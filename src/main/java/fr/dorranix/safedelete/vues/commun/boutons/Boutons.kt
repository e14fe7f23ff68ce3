package fr.dorranix.safedelete.vues.commun.boutons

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.dorranix.safedelete.vues.commun.balise.rememberBalise
import fr.dorranix.safedelete.vues.commun.balise.sousBalise
import fr.dorranix.safedelete.vues.commun.couleurs.attenue
import fr.dorranix.safedelete.vues.commun.couleurs.couleursBouton
import fr.dorranix.safedelete.vues.commun.couleurs.Palette
import fr.dorranix.safedelete.vues.commun.types.Types
import fr.dorranix.ecrans.Sens
import kotlin.math.max

/** Silhouette unique de la Plaque de pupitre. */
val FormePlaque = CutCornerShape(12.dp)
private val FormeSertie = CutCornerShape(10.dp)

/**
 * Plaque de pupitre : un bouton classique, augmenté d’un sertissage usiné (filet + reflet
 * + ombre gravée) et d’une trame de relief sur la plaque d’arrêt.
 *
 * [identifiant] : identifiant de la balise (défaut "plaque").
 */
@Composable
fun BoutonDePupitre(
    libelle: String,
    nature: Sens,
    palette: Palette,
    modifier: Modifier = Modifier,
    precision: String? = null,
    lignesDePrecision: Int = 0,
    identifiant: String = "plaque",
    /** false : la Plaque reste désactivée. */
    rearmable: Boolean = true,
    /** true : padding réduit, largeur libre, libellé en style détail. */
    compacte: Boolean = false,
    onClick: () -> Unit,
) {
    val balise = rememberBalise(identifiant, arrayOf(rearmable, precision, libelle))
    val actif = rearmable && balise.rearmementPermis
    // Couleur vivante des plaques affirmative et d'arrêt ; aucune pour la plaque neutre.
    val couleurVivante = when (nature) {
        Sens.NEUTRE -> null
        Sens.AFFIRMATIF -> palette.vaBien
        Sens.ARRET -> palette.neVaPas
    }
    val couleurFond = when (nature) {
        Sens.NEUTRE -> palette.neutre
        Sens.AFFIRMATIF -> palette.affirmatif
        Sens.ARRET -> palette.arret
    }
    // Plaque désarmée : fond atténué.
    val fond = if (actif) couleurFond else couleurFond.attenue(0.45f)
    val texte = when (nature) {
        Sens.NEUTRE -> palette.neutreTexte
        else -> palette.surCouleur
    }

    // Cache de dessin (tracés + sertissage) mémoïsé sur (palette, balise, couleurVivante, actif, fond, nature).
    val dessinGravure = remember<CacheDrawScope.() -> DrawResult>(palette, balise, couleurVivante, actif, fond, nature) {
        {
            // Géométrie en pixels, recalculée seulement au redimensionnement.
            fun chemin(forme: CutCornerShape, delta: Float): Path {
                val chemin = Path()
                // The outline is built at the enlarged size from the origin, so a positive delta
                // grows the shape only to the right and bottom. The translations below recentre
                // it.
                chemin.addOutline(forme.createOutline(Size(size.width + delta, size.height + delta), layoutDirection, this))
                return chemin
            }
            val trait = 1.dp.toPx()
            val cheminPlaque = chemin(FormePlaque, 0f)
            // The setting is shrunk by 6 dp and later moved by 3 dp, half of that, so it sits
            // centred inside the plaque.
            val cheminSertie = chemin(FormeSertie, -6.dp.toPx())
            // Halos extérieurs : silhouette de la plaque agrandie de 5 et 10 dp.
            val cheminHalo1 = chemin(FormePlaque, 5.dp.toPx())
            val cheminHalo2 = chemin(FormePlaque, 10.dp.toPx())
            val paquet = 14.dp.toPx()
            onDrawWithContent {
                // Halo derrière le fond, décalé vers le haut-gauche. Teinte : couleur vivante
                // glissant vers l'instabilité selon la présence de la balise, instabilité sinon.
                val battement = balise.presence.floatValue
                val teintePrevision = when (couleurVivante) {
                    null -> palette.instable
                    else -> lerp(couleurVivante, palette.instable, battement)
                }
                // Les plaques vivantes armées gardent le halo plein.
                val coulant = if (actif && couleurVivante != null) max(1f, battement) else battement
                // A zero or negative value skips both halos entirely.
                if (coulant > 0f) {
                    val decaleHalo = -2.5f.dp.toPx()
                    // The transform is shared with everything drawn after it, so the offset is
                    // undone in finally. Otherwise the fond and the label would be shifted too.
                    drawContext.transform.translate(decaleHalo, decaleHalo)
                    try {
                        drawPath(cheminHalo1, teintePrevision, alpha = coulant * 0.22f, style = Stroke(2.2f.dp.toPx()))
                    } finally {
                        drawContext.transform.translate(-decaleHalo, -decaleHalo)
                    }
                    val decaleHalo2 = -5.dp.toPx()
                    drawContext.transform.translate(decaleHalo2, decaleHalo2)
                    try {
                        drawPath(cheminHalo2, teintePrevision, alpha = coulant * 0.10f, style = Stroke(2.2f.dp.toPx()))
                    } finally {
                        drawContext.transform.translate(-decaleHalo2, -decaleHalo2)
                    }
                }
                drawPath(cheminPlaque, fond)
                drawContent() // libellé par-dessus le fond

                if (actif && couleurVivante != null) {
                    // Plaque d'arrêt armée : trame de relief sur la plaque, renforcée aux deux bords.
                    if (nature == Sens.ARRET) {
                        run {
                            val taillePlaque = drawContext.size
                            // The clip and the size read before clipping are both restored, so the
                            // setting and bevel drawn afterwards are not cut by the stripe clip.
                            drawContext.canvas.save()
                            try {
                                drawContext.transform.clipPath(cheminPlaque, ClipOp.Intersect)
                                trame(0.08f, 0f, size.width)
                                // The two edge bands are paquet wide. For a width of 200 px with
                                // paquet at 42 px, the bands span 0–42 and 158–200.
                                for (x0 in listOf(0f, size.width - paquet)) {
                                    val tailleBande = drawContext.size
                                    drawContext.canvas.save()
                                    try {
                                        drawContext.transform.clipRect(x0, 0f, x0 + paquet, size.height, ClipOp.Intersect)
                                        trame(0.25f, x0, x0 + paquet)
                                    } finally {
                                        drawContext.canvas.restore()
                                        drawContext.size = tailleBande
                                    }
                                }
                            } finally {
                                drawContext.canvas.restore()
                                drawContext.size = taillePlaque
                            }
                        }
                    }
                    // Filet de sertissage décalé, couleur vivante voilée.
                    val decaleSert = 3.dp.toPx()
                    drawContext.transform.translate(decaleSert, decaleSert)
                    try {
                        drawPath(cheminSertie, couleurVivante, alpha = 0.35f, style = Stroke(trait))
                    } finally {
                        drawContext.transform.translate(-decaleSert, -decaleSert)
                    }
                    // Biseau : reflet blanc en haut, ombre gravée en bas.
                    drawLine(Color.White.copy(alpha = 0.18f), Offset(size.width * 0.18f, 1.5f.dp.toPx()), Offset(size.width * 0.82f, 1.5f.dp.toPx()), strokeWidth = trait)
                    drawLine(Color.Black.copy(alpha = 0.22f), Offset(14.dp.toPx(), size.height - 2.5f.dp.toPx()), Offset(size.width - 14.dp.toPx(), size.height - 2.5f.dp.toPx()), strokeWidth = trait)
                }
            }
        }
    }

    Button(
        onClick = onClick,
        modifier = modifier
            .then(if (compacte) Modifier else Modifier.fillMaxWidth())
            .then(if (actif && couleurVivante != null) Modifier.shadow(10.dp, FormePlaque, clip = false, ambientColor = couleurVivante, spotColor = couleurVivante) else Modifier)
            .then(Modifier.drawWithCache(dessinGravure))
            .then(
                when (couleurVivante) {
                    // Plaque neutre : simple filet discret.
                    null -> Modifier.border(1.dp, palette.corpsDiscret, FormePlaque)
                    else -> Modifier.border(1.5f.dp, if (actif) couleurVivante else couleurVivante.attenue(0.45f), FormePlaque)
                },
            )
            .sousBalise(balise, palette, FormePlaque, if (couleurVivante == null) 1.dp else 1.5f.dp),
        enabled = actif,
        shape = FormePlaque,
        colors = couleursBouton(couleurFond, texte),
        contentPadding = if (compacte) PaddingValues(horizontal = 10.dp, vertical = 6.dp) else PaddingValues(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Plaque sans précision : Text vide occupant la moitié des lignes de précision ;
            // maxLines = minLines fixe sa hauteur.
            val ancrePrecision = if (precision.isNullOrBlank()) lignesDePrecision / 2 else 0
            // Guarded because Text rejects maxLines or minLines below 1.
            if (ancrePrecision > 0) {
                Text(
                    text = "",
                    style = Types.detail,
                    maxLines = ancrePrecision,
                    minLines = ancrePrecision,
                )
            }
            // Mode compacte : libellé en style détail ; sinon style hérité du Button.
            val styleLabel = if (compacte) Types.detail else LocalTextStyle.current
            Text(text = libelle, style = styleLabel)
            if (lignesDePrecision > 0) {
                // Lignes restantes après l'ancre : hauteur fixée par maxLines = minLines.
                val ligneFantome = (lignesDePrecision - ancrePrecision)
                Text(
                    text = precision ?: "",
                    modifier = Modifier.padding(top = 2.dp),
                    style = Types.detail,
                    textAlign = TextAlign.Center,
                    maxLines = ligneFantome,
                    minLines = ligneFantome,
                    overflow = TextOverflow.Ellipsis,
                )
            } else if (precision != null) {
                Text(
                    text = precision,
                    modifier = Modifier.padding(top = 2.dp),
                    style = Types.detail,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

// Hachures diagonales blanches entre les abscisses [de] et [a].
private fun DrawScope.trame(alpha: Float, de: Float, a: Float) {
    // Starting one height to the left lets the diagonal lines that begin before de still cross the
    // band. With de = 0 and a height of 48 px, the first x is −48.
    var x = de - size.height
    while (x < a) {
        drawLine(Color.White.copy(alpha = alpha), Offset(x, size.height), Offset(x + 14.dp.toPx(), 0f), strokeWidth = 1.5f.dp.toPx())
        // Lines are spaced 6 dp apart, so the loop always advances and ends once x reaches a.
        x += 6.dp.toPx()
    }
}
