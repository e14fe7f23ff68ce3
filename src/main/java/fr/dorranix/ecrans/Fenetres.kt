package fr.dorranix.ecrans

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/** Pose une fenêtre dans un Dialog ; rien quand [fenetre] est nulle. [style] en trace le cadre,
 *  [refermer] est appelé quand on la ferme. */
@Composable
fun PoserLaFenetre(fenetre: Fenetre?, style: Style, refermer: () -> Unit) {
    // A null window returns before any Dialog is composed, so nothing is shown and refermer is
    // never hooked up.
    val instance = fenetre ?: return
    Dialog(onDismissRequest = refermer) {
        style.CadreDeFenetre(instance.sens, contenuCadreFenetre(instance, style, refermer))
    }
}

/** La feuille rend les MOTS par-dessus tel quel — la micro-interaction vit dans le Style. */
@Composable
fun PoserLaFeuille(feuille: Feuille, style: Style, fermer: () -> Unit) {
    style.CadreDeFeuille(fermer) {
        Column(Modifier.fillMaxWidth()) {
            feuille.apercu?.let { style.GrandApercu(it) }
            style.GrandTitre(feuille.titre)
            style.Selectionnable(selectionnableFeuille(style, feuille))
            feuille.plaques.forEach { plaque ->
                Column(Modifier.padding(top = 12.dp)) {
                    // Taper une plaque ferme la feuille, puis lance son action.
                    val avecFermeture = remember(fermer, plaque) { { fermer(); plaque.faire() } }
                    // The plaque is rebuilt with avecFermeture as its action, so a tap closes the
                    // sheet before running the plaque's own action. Every other field passes
                    // through unchanged.
                    style.Plaque(
                        Plaque(
                            plaque.libelle,
                            plaque.sens,
                            plaque.precision,
                            plaque.actif,
                            plaque.suivi,
                            plaque.identiteDAction,
                            avecFermeture
                        ),
                        0,
                        false,
                        Modifier
                    )
                }
            }
            feuille.note?.let { style.Note(it) }
        }
    }
}

/** Le contenu du cadre : surtitre, titre, texte, les plaques de la fenêtre puis celle qui annule. */
private fun contenuCadreFenetre(fenetre: Fenetre, style: Style, refermer: () -> Unit): @Composable () -> Unit = {
    style.Intertitre(fenetre.surtitre)
    style.GrandTitre(fenetre.titre)
    style.Prose(fenetre.texte, false)
    (fenetre.plaques + Plaque(fenetre.annuler, identiteDAction = AnnulerLaFenetre, faire = {})).forEach { plaque ->
        Column(Modifier.padding(top = 12.dp)) {
            // As on the sheet, a plaque closes the window first, then runs its own action.
            val avecFermeture = remember(refermer, plaque) { { refermer(); plaque.faire() } }
            style.Plaque(
                Plaque(plaque.libelle, plaque.sens, plaque.precision, plaque.actif, plaque.suivi, plaque.identiteDAction, avecFermeture),
                0,
                false,
                Modifier,
            )
        }
    }
}

/** Les détails de la feuille, l'un sous l'autre. */
private fun selectionnableFeuille(style: Style, feuille: Feuille): @Composable () -> Unit = {
    Column { feuille.details.forEach { style.DetailDeRangee(it) } }
}

// === Le Placard ===

/** Le Placard rend les MOTS par-dessus tel quel (surtitre, titre, encadré), puis ses Plaques, le texte
 *  à recopier et la note — la micro-interaction vit dans le Style.
 *
 *  Le texte à recopier s'affiche via [selectionnablePlacard]. */
@Composable
fun PoserLePlacard(placard: Placard, style: Style) {
    style.CadreDePlacard(placard.grave) {
        Column(Modifier.fillMaxWidth()) {
            style.Intertitre(placard.surtitre)
            style.GrandTitre(placard.titre)
            style.Encadre(placard.grave, contenuEncadre(style, placard))
            // Only the first plaque gets 24 dp above it, setting the group apart from the encadré;
            // later ones get 10 dp.
            placard.plaques.forEachIndexed { index, plaque ->
                Column(Modifier.padding(top = if (index == 0) 24.dp else 10.dp)) {
                    // Placard plaques are passed as they are, so tapping one closes nothing.
                    style.Plaque(plaque, 0, false, Modifier)
                }
            }
            // Each optional part is skipped when null, and an empty plaques list just shows no
            // plaques.
            placard.aRecopier?.let { style.Selectionnable(selectionnablePlacard(style, it)) }
            placard.note?.let { style.Note(it) }
        }
    }
}

/** Le texte du placard, dans son encadré. */
private fun contenuEncadre(style: Style, placard: Placard): @Composable () -> Unit = {
    style.Prose(placard.texte, false)
}

/** Le texte à recopier, sélectionnable. */
private fun selectionnablePlacard(style: Style, aRecopier: String): @Composable () -> Unit = {
    style.Note(aRecopier)
}
