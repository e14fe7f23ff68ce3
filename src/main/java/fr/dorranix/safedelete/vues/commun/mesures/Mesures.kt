package fr.dorranix.safedelete.vues.commun.mesures

import android.content.Context
import android.view.View

/** Convertit des dp en pixels pour ce contexte. */
fun Context.dp(valeur: Int): Int = (valeur * resources.displayMetrics.density).toInt()

/** Pose les marges d'une ligne, en dp, sous forme de padding. */
fun View.margesDp(gauche: Int, haut: Int, droite: Int, bas: Int) {
    // Each value goes through dp(), which truncates: 3 dp at density 1.5 gives 4 pixels.
    setPadding(context.dp(gauche), context.dp(haut), context.dp(droite), context.dp(bas))
}
