/*
 * Builds the "Aller à" panel: a heading, then one button per entry of Vues.toutes, each calling
 * aller with its destination. The constructor only sets fixed names. montrer must be called to
 * refresh the state, and each time it disables the current destination's button. It also rewrites
 * every label with the count the destination's view derives from the given cadre.
 */
package fr.dorranix.safedelete.vues

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import fr.dorranix.safedelete.etat.Destination
import fr.dorranix.safedelete.vues.commun.couleurs.Palette
import fr.dorranix.safedelete.vues.commun.couleurs.teinter
import fr.dorranix.safedelete.vues.commun.mesures.margesDp
import fr.dorranix.safedelete.vues.contrat.Cadre

/**
 * La zone « Aller à ».
 *
 * Un bouton par destination, avec, quand la vue sait le
 * donner, son compte ; la vue sur laquelle on se trouve est grisée.
 */
class ZoneNavigation(
    contexte: Context,
    aller: (Destination) -> Unit
) {
    private val palette = Palette.de(contexte)
    /**
     * Insertion order is kept, so iterating here matches the order the buttons were added to vue.
     */
    private val boutons = LinkedHashMap<Destination, Button>()

    val vue = LinearLayout(contexte).apply {
        orientation = LinearLayout.VERTICAL
        margesDp(16, 0, 16, 6)
    }

    init {
        vue.addView(TextView(contexte).apply {
            text = "ALLER À"
            textSize = 11f
            setTextColor(palette.navTexte)
        })

        Vues.toutes.forEach { destination ->
            val bouton = Button(contexte).apply {
                text = Vues.de(destination).nom
                setOnClickListener { aller(destination) }
                teinter(palette.navBouton, palette.navBoutonTexte)
            }
            boutons[destination] = bouton
            vue.addView(bouton)
        }
    }

    fun montrer(courante: Destination, cadre: Cadre) {
        boutons.forEach { (destination, bouton) ->
            bouton.isEnabled = destination != courante
            val contenu = Vues.de(destination)
            val compte = contenu.compte(cadre)
            // With a count of 12, the label is "nom  (12)" when cadre.statut.listesCompletes is
            // true and "nom  (12…)" otherwise. A null count shows the bare name.
            bouton.text = when {
                compte == null -> contenu.nom
                cadre.statut.listesCompletes ->
                    "${contenu.nom}  ($compte)"
                else -> "${contenu.nom}  ($compte…)"
            }
        }
    }
}
