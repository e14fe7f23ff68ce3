package fr.dorranix.safedelete.vues.commun.liste

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.taches.Tache
import fr.dorranix.safedelete.vues.commun.boutons.BoutonDePupitre
import fr.dorranix.safedelete.vues.commun.couleurs.Palette
import fr.dorranix.safedelete.vues.commun.decor.IntertitreDeConsole
import fr.dorranix.safedelete.vues.commun.mesures.margesDp
import fr.dorranix.safedelete.vues.commun.types.Types
import fr.dorranix.safedelete.vues.commun.vignettes.Vignette
import fr.dorranix.safedelete.vues.contrat.Action
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.Rangee
import fr.dorranix.safedelete.vues.contrat.Vue

/**
 * Adaptateur commun des listes : chaque rangée est tracée par la
 * [vue] à partir du [cadre].
 */
class Liste(private val contexte: Context) : BaseAdapter() {

    /** La vue dont cette liste trace les rangées. */
    var vue: Vue? = null

    /** Le cadre du tour de rendu, données comprises. */
    var cadre: Cadre? = null

    private val palette = Palette.de(contexte)

    var elements: List<Any> = emptyList()

    /**
     * This is 110 dp in pixels, e.g. 330 px at density 3.
     */
    private val largeurBouton by lazy {
        (110 * contexte.resources.displayMetrics.density).toInt()
    }

    override fun getCount() = elements.size

    override fun getItem(position: Int) = elements[position]

    /**
     * Ids must hold across refreshes because hasStableIds is true. Media use their own id, and
     * other elements fall back to hashCode.
     */
    override fun getItemId(position: Int): Long = when (val element = elements[position]) {
        is Media -> element.id
        // Les paires (média à gauche) servent aux deux côtés.
        is Pair<*, *> -> (element.first as? Media)?.id ?: element.hashCode().toLong()
        else -> element.hashCode().toLong()
    }
    override fun hasStableIds(): Boolean = true

    private fun fabriquerLigne(): LinearLayout {
        return LinearLayout(contexte).apply {
            orientation = LinearLayout.VERTICAL
            margesDp(16, 8, 16, 8)
            addView(
                Button(contexte).apply { text = "Supprimer" },
                LinearLayout.LayoutParams(
                    largeurBouton, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.END }
            )
        }
    }

    override fun getView(position: Int, recyclee: View?, parent: ViewGroup): View {
        // A recycled row keeps its earlier text lines. Their number is adjusted below.
        val ligne = (recyclee as? LinearLayout) ?: fabriquerLigne()
        // Sans vue ni cadre, il n'y a rien à tracer.
        val vue = vue ?: return ligne
        val cadre = cadre ?: return ligne
        val rangee = vue.rangee(cadre, elements[position])

        // The button is always the last child, and text lines are kept before it.
        val bouton = ligne.getChildAt(ligne.childCount - 1) as Button

        // Une ligne de texte par donnée de la rangée : ajoutées ou
        // retirées, elles restent avant le bouton.
        while (ligne.childCount - 1 < rangee.lignes.size) {
            // Inserting at childCount - 1 places the new line just before the button.
            ligne.addView(
                TextView(contexte).apply { textSize = 13f },
                ligne.childCount - 1
            )
        }
        while (ligne.childCount - 1 > rangee.lignes.size) {
            // Surplus lines are removed from the front. The loop stops while at least the button
            // remains, so the button is never removed.
            ligne.removeViewAt(0)
        }
        rangee.lignes.forEachIndexed { indice, contenu ->
            val colonne = ligne.getChildAt(indice) as TextView
            colonne.text = contenu
            // La teinte de la rangée pour cette ligne, sinon celle du corps.
            colonne.setTextColor(rangee.teintes.getOrNull(indice) ?: palette.corpsTexte)
        }

        bouton.apply {
            visibility = if (rangee.bouton == null) View.GONE else View.VISIBLE
            rangee.bouton?.let { text = it }
            isEnabled = rangee.actif
            // A null action clears the listener, so a recycled row keeps no earlier handler.
            setOnClickListener(rangee.action?.let { action -> View.OnClickListener { action() } })
        }
        return ligne
    }
}

/**
 * Clé stable d'un élément de liste : identifiant du média (y compris quand il est le premier
 * membre d'une paire) ou clé de la tâche ; null pour tout autre élément.
 */
fun cleDElement(element: Any): Any? = when (element) {
    is Media -> element.id
    is Pair<*, *> -> (element.first as? Media)?.id
    is Tache -> element.cle
    else -> null
}

/**
 * Une ligne de liste construite à partir d'une [Rangee].
 *
 * Une rangée-section ([Rangee.estSection]) n'affiche qu'un intertitre. Sinon, une `ListItem` :
 * le titre, les détails en dessous, la vignette du média à gauche et, à droite, la valeur et
 * les boutons de la rangée.
 *
 * En mode sélection ([selection] et [onSelect] fournis avec un média), la vignette porte une
 * puce de cochage et le tap bascule la sélection. Hors sélection, le tap appelle [onClick] et
 * l'appui long appelle [onSelect].
 */
@Composable
fun LigneDeListe(
    rangee: Rangee,
    palette: Palette,
    onClick: ((Media) -> Unit)? = null,
    selection: Set<Long>? = null,
    onSelect: ((Media) -> Unit)? = null,
) {
    // A section row shows only its heading. It returns before any media, selection or click
    // handling.
    if (rangee.estSection) {
        Box(
            Modifier
                .padding(start = 16.dp, top = 14.dp, end = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            IntertitreDeConsole(rangee.titre, palette, true)
        }
        return
    }

    val m = rangee.media
    val selectionActive = m != null && onSelect != null && selection != null
    // Safe to force-unwrap here, because the `&&` chain stops before this point unless
    // `selectionActive` already guarantees both `selection` and `m` are non-null.
    val cochee = selectionActive && selection!!.contains(m!!.id)

    ListItem(
        headlineContent = {
            Text(
                text = rangee.titre,
                style = Types.titreDeRangee,
                color = rangee.teinteDuTitre ?: palette.corpsTexte,
                // Titre sur une ligne, tronqué au milieu (les noms de fichiers se distinguent par leur fin).
                maxLines = 1,
                overflow = TextOverflow.MiddleEllipsis,
            )
        },
        supportingContent = if (rangee.details.isNotEmpty()) { {
            val detailStyle = Types.detail
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each detail line is indented 12 dp per `retrait` level, so level 2 gives 24 dp.
                rangee.details.forEach { ligne ->
                    Text(
                        text = ligne.texte,
                        style = detailStyle,
                        color = ligne.teinte ?: palette.corpsDiscret,
                        modifier = Modifier.padding(start = (ligne.retrait * 12).dp),
                    )
                }
            }
        } } else null,
        leadingContent = if (m != null) { {
            Box(Modifier.size(44.dp), contentAlignment = Alignment.TopStart) {
                Vignette(m, palette)
                if (selectionActive) {
                    // Puce de cochage dans le coin bas-droit de la vignette.
                    Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .size(22.dp)
                            .semantics { stateDescription = if (cochee) "sélectionné" else "non sélectionné" }
                            .drawBehind {
                                // The corner cut is 6 dp inside a 22 dp chip. All three layers
                                // share this cut so their edges line up.
                                val cs = 6.dp.toPx()
                                val px = 1.dp.toPx()
                                val teinteBord =
                                    if (palette.nuit) palette.navTexte else palette.navBouton
                                // Layers are painted in order: a mostly opaque backing so the
                                // thumbnail does not show through, then the checked fill, then the
                                // outline. The outline goes last so it stays on top of both fills.
                                drawPath(plaque(cs, this, 0f), palette.corpsFond, alpha = 0.85f)
                                if (cochee) {
                                    drawPath(plaque(cs, this, 0f), teinteBord, alpha = 0.25f)
                                    // The solid mark is inset 4 dp inside the tinted plate. This
                                    // leaves a light gap between the mark and the outline.
                                    drawPath(plaque(cs, this, px * 4f), teinteBord)
                                }
                                drawPath(plaque(cs, this, 0f), teinteBord, style = Stroke(width = px * 1.5f))
                            },
                    )
                }
            }
        } } else null,
        trailingContent = if (rangee.valeur != null || rangee.bouton != null || rangee.boutonSecondaire != null) { {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                rangee.valeur?.let {
                    Text(text = it, style = Types.detail, color = palette.corpsDiscret)
                }
                rangee.bouton?.let { libelle ->
                    BoutonDePupitre(
                        libelle, Action.Nature.NEUTRE, palette,
                        Modifier.width(110.dp).padding(top = 4.dp),
                        actif = rangee.actif && rangee.action != null, equerre = true,
                        onClick = { rangee.action?.invoke() },
                    )
                }
                // The secondary button's enabled state depends only on its action being set. It
                // ignores `rangee.actif`, unlike the primary button.
                rangee.boutonSecondaire?.let { libelle ->
                    BoutonDePupitre(
                        libelle, Action.Nature.NEUTRE, palette,
                        Modifier.width(110.dp).padding(top = 4.dp),
                        actif = rangee.actionSecondaire != null, equerre = true,
                        onClick = { rangee.actionSecondaire?.invoke() },
                    )
                }
            }
        } } else null,
        colors = ListItemDefaults.colors(
            containerColor = if (cochee) {
                // A checked row gets an 8 % tint of the navigation text color. Unchecked rows stay
                // transparent.
                palette.navTexte.copy(alpha = 0.08f)
            } else {
                Color.Transparent
            },
        ),
        modifier = when {
            // In selection mode a tap only toggles the media through `onSelect`, and there is no
            // long press. This branch must come before the `combinedClickable` one, since its
            // conditions overlap.
            selectionActive -> Modifier.clickable { m?.let { onSelect?.invoke(it) } }
            // Outside selection mode, a tap opens the media and a long press starts selecting it.
            // This applies only when both callbacks are given.
            m != null && onSelect != null && onClick != null -> Modifier.combinedClickable(
                onClick = { onClick(m) },
                onLongClick = { onSelect(m) },
            )
            m != null && onClick != null -> Modifier.clickable { onClick(m) }
            else -> Modifier
        },
    )
}

/**
 * Contour de la puce, en retrait de [px] sur chaque bord, avec les coins haut-gauche et
 * bas-droit coupés en pan de [cs].
 */
private fun plaque(cs: Float, scope: DrawScope, px: Float): Path = Path().apply {
    // With a 22 dp chip, a 6 dp cut and a 4 dp inset, the points in dp are (10,4), (18,4),
    // (18,12), (12,18), (4,18), (4,10).
    moveTo(px + cs, px)
    lineTo(scope.size.width - px, px)
    lineTo(scope.size.width - px, scope.size.height - px - cs)
    lineTo(scope.size.width - px - cs, scope.size.height - px)
    lineTo(px, scope.size.height - px)
    lineTo(px, px + cs)
    close()
}
