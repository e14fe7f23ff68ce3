package fr.dorranix.ecrans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * L’assemblage du chapeau d’une page.
 *
 * Il ne connaît aucune étiquette de groupe, ni aucun mot : il dispose ce que le style écrit
 * (les groupes, le chiffre, l’entête, les avertissements, les faits, les plaques, le formulaire).
 */
@Composable
fun <E> Chapeau(page: Page<E>, style: Style) {
    for (choix in page.groupes) {
        PoserLeGroupe(choix, style)
    }

    val chiffre = page.chiffre
    if (chiffre != null) style.Chiffre(chiffre)

    val entete = page.entete
    style.Entete(entete, Reserves.bornes(page.lignesDEntete))

    Column(Modifier.fillMaxWidth()) {
        // Exactly two warning slots are always drawn, whether the list holds none, one or more; a
        // missing one gets an empty string and any beyond the second are ignored.
        repeat(2) { i -> style.Avertissement(page.avertissements.getOrElse(i) { "" }) }
    }

    ZoneDeFaits(page.faits, page.faitsReserves, style)

    // With no plates, the padded column is skipped entirely.
    if (page.plaques.isNotEmpty()) {
        Column(
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            page.plaques.forEach { plaque -> style.Plaque(plaque, 2, false, Modifier) }
        }
    }

    page.formulaire?.invoke()
}

/** Écrit l’étiquette du groupe, puis pose ses choix selon sa forme. */
@Composable
fun PoserLeGroupe(groupe: GroupeDeChoix, style: Style) {
    style.EtiquetteDeGroupe(groupe.etiquette)

    when (groupe.forme) {
        GroupeDeChoix.Forme.COMMUTATEUR ->
            style.Commutateur(groupe.choix, groupe.engage)

        GroupeDeChoix.Forme.TOUCHES -> {
            Column(
                Modifier.padding(start = 16.dp, end = 16.dp, bottom = 4.dp),
            ) {
                // Deux touches par rangée ; une rangée incomplète est comblée par une case vide.
                for (paire in groupe.positions().chunked(2)) {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for ((position, libelle) in paire) {
                            // A touch is shown engaged when its position equals the group's
                            // engaged one.
                            style.Touche(libelle, position == groupe.engage, Modifier.weight(1f))
                        }
                        // A short last row gets an empty weighted cell, so a lone touch keeps half
                        // the width; five choices give rows of 2, 2, then 1 plus a filler.
                        repeat(2 - paire.size) { Column(Modifier.weight(1f)) {} }
                    }
                }
            }
        }
    }
}

/** La zone des faits : autant de rangées que Reserves.rangees en donne ; une rangée sans fait reçoit null. */
@Composable
private fun ZoneDeFaits(faits: List<Fait>, faitsReserves: Int, style: Style) {
    val rangees = Reserves.rangees(faits.size, faitsReserves)
    // With no rows, nothing is laid out, not even the padding.
    if (rangees == 0) return

    Column(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 4.dp),
    ) {
        // There may be more rows than facts; each extra row is handed null.
        repeat(rangees) { i -> style.Fait(faits.getOrNull(i)) }
    }
}
