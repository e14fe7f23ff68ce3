package fr.dorranix.safedelete.vues.commun.liste

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.vues.commun.couleurs.Palette
import fr.dorranix.safedelete.vues.commun.mesures.margesDp
import fr.dorranix.safedelete.vues.contrat.Cadre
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
