/*
 * Builds a two-line vertical trail showing a fixed "safe-delete" root label, then the given view
 * name indented beneath it. Each call to montrer rebuilds both labels from scratch.
 */
package fr.dorranix.safedelete.vues

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import fr.dorranix.safedelete.vues.commun.couleurs.Palette
import fr.dorranix.safedelete.vues.commun.mesures.margesDp

/**
 * Le fil d'Ariane : la racine `safe-delete`, puis, en retrait,
 * le nom de la vue courante.
 */
class FilDAriane(private val contexte: Context) {

    val vue = LinearLayout(contexte).apply {
        orientation = LinearLayout.VERTICAL
        margesDp(16, 14, 16, 4)
    }

    private val palette = Palette.de(contexte)

    fun montrer(nomDeLaVue: String) {
        // Clearing first keeps the trail at exactly two labels, however often montrer is called.
        vue.removeAllViews()
        listOf("safe-delete", nomDeLaVue).forEachIndexed { indice, etiquette ->
            val libelle = TextView(contexte).apply {
                // For example, index 0 gives "safe-delete" and index 1 gives "  › " followed by
                // the name. Each step adds two spaces of indent.
                text = "  ".repeat(indice) + (if (indice > 0) "› " else "") + etiquette
                textSize = if (indice == 0) 12f else 13.5f
                setTextColor(if (indice == 0) palette.enteteDiscret else palette.enteteTexte)
            }
            vue.addView(libelle)
        }
    }
}
