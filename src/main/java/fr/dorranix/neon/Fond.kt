package fr.dorranix.neon

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Le fond d'atelier : grille (traits majeurs et traits fins), halo, croix aux coins, trait médian et
 * règle verticale, tracés derrière le contenu dans l'encre de la [palette].
 *
 * [presence] module l'opacité des croix et de la règle (plafonnée à 1). À 1 (défaut) elles sont pleines.
 */
fun Modifier.fondDAtelier(palette: Palette, presence: Float = 1f): Modifier = drawWithCache {
    // encre de la trame : texte du nav la nuit, bouton du nav le jour
    val nuit = palette.nuit
    val encre = if (nuit) palette.navTexte else palette.navBouton

    // paramètres traduits une fois (densités)
    val pas = 48.dp.toPx()          // pas de base de la trame de fond
    val majeur = 5                  // 1 ligne tous les 5 → 4 traits fins entre
    val halo = 420.dp.toPx()        // rayon du halo de lumière
    // halo de la teinte de l'instant, tombé du bord supérieur
    val lumiere = Brush.radialGradient(
        colors = listOf(encre.copy(alpha = Trame.halo(nuit)), Color.Transparent),
        center = Offset(size.width / 2f, 0f), radius = halo,
    )
    val trait = 1.dp.toPx()
    val tiret = 2.dp.toPx()         // marge des traits fins autour des lignes majeures
    val ecart = 5.dp.toPx()         // marge nette autour des intersections majeures
    val court = 5.dp.toPx()         // longueur des 4 branches
    val croix = 12.dp.toPx()        // longueur des croix signalétiques
    val dentRegle = 24.dp.toPx()    // cadence de la règle verticale
    val claire = encre.copy(alpha = Trame.fin(nuit))
    val sombre = encre.copy(alpha = Trame.maitre(nuit))
    val ornement = encre.copy(alpha = (Trame.decor(nuit) * presence).coerceAtMost(1f))
    val regle = encre.copy(alpha = (Trame.regle(nuit) * presence).coerceAtMost(1f))

    // Lines start one step in, never at 0, and stay strictly inside the width. On a 500dp width
    // this gives ten lines, from 48dp to 480dp.
    val abscisses = generateSequence(pas) { it + pas }.takeWhile { it < size.width }.toList()
    val ordonnees = generateSequence(pas) { it + pas }.takeWhile { it < size.height }.toList()
    // An index is major when i + 1 is a multiple of 5, so every fifth line is major. On a 500dp
    // width, 240dp and 480dp are major.
    val majeursX = abscisses.filterIndexed { i, _ -> (i + 1) % majeur == 0 }
    val majeursY = ordonnees.filterIndexed { i, _ -> (i + 1) % majeur == 0 }

    // contre-halo du filament, la nuit seulement, posé sur le bord inférieur
    val contreHalo = if (!nuit) null else
        Brush.radialGradient(
            colors = listOf(palette.filament.copy(alpha = Trame.contreHalo(nuit)), Color.Transparent),
            center = Offset(size.width * 0.65f, size.height), radius = 300.dp.toPx(),
        )

    // The values above are computed in the cache block and are recomputed when the size changes;
    // this block only replays them.
    onDrawBehind {
        // Drawing order matters: background, then halos, then grid and marks. Swapping steps would
        // hide the layers beneath.
        drawRect(palette.corpsFond)

        drawRect(lumiere)

        // This is null by day, so it draws nothing then.
        contreHalo?.let { drawRect(it) }

        // traits majeurs — interrompus à chaque intersection
        for (x in majeursX) {
            var y0 = 0f
            for (y in majeursY) {
                drawLine(sombre, Offset(x, y0), Offset(x, y - ecart), strokeWidth = trait)
                // The next segment resumes past the crossing, leaving a 10dp hole (ecart on both
                // sides) centred on each major intersection.
                y0 = y + ecart
            }
            drawLine(sombre, Offset(x, y0), Offset(x, size.height), strokeWidth = trait)
        }
        for (y in majeursY) {
            var x0 = 0f
            for (x in majeursX) {
                drawLine(sombre, Offset(x0, y), Offset(x - ecart, y), strokeWidth = trait)
                x0 = x + ecart
            }
            drawLine(sombre, Offset(x0, y), Offset(size.width, y), strokeWidth = trait)
        }

        // branches courtes autour de chaque intersection majeure
        for (x in majeursX) for (y in majeursY) {
            drawLine(sombre, Offset(x - ecart - court, y), Offset(x - ecart, y), strokeWidth = trait)
            drawLine(sombre, Offset(x + ecart, y), Offset(x + ecart + court, y), strokeWidth = trait)
            drawLine(sombre, Offset(x, y - ecart - court), Offset(x, y - ecart), strokeWidth = trait)
            drawLine(sombre, Offset(x, y + ecart), Offset(x, y + ecart + court), strokeWidth = trait)
        }

        // traits fins — interrompus autour des lignes majeures
        abscisses.forEachIndexed { i, x ->
            if ((i + 1) % majeur != 0) {
                // Fine lines break only where they cross major rows or columns, with a 2dp margin
                // on each side. They never break at other fine lines.
                var y0 = 0f
                for (y in majeursY) {
                    drawLine(claire, Offset(x, y0), Offset(x, y - tiret), strokeWidth = trait)
                    y0 = y + tiret
                }
                drawLine(claire, Offset(x, y0), Offset(x, size.height), strokeWidth = trait)
            }
        }
        ordonnees.forEachIndexed { i, y ->
            if ((i + 1) % majeur != 0) {
                var x0 = 0f
                for (x in majeursX) {
                    drawLine(claire, Offset(x0, y), Offset(x - tiret, y), strokeWidth = trait)
                    x0 = x + tiret
                }
                drawLine(claire, Offset(x0, y), Offset(size.width, y), strokeWidth = trait)
            }
        }

        // trait médian
        drawLine(encre, Offset(0f, trait / 2), Offset(size.width, trait / 2), strokeWidth = trait)

        // croix signalétiques aux coins
        for ((cx, dx) in listOf(0f to 1f, size.width to -1f)) for ((cy, dy) in listOf(0f to 1f, size.height to -1f)) {
            // The signs dx and dy point both arms inward from each corner.
            drawLine(ornement, Offset(cx, cy), Offset(cx + croix * dx, cy), strokeWidth = trait)
            drawLine(ornement, Offset(cx, cy), Offset(cx, cy + croix * dy), strokeWidth = trait)
        }

        // règle verticale — dent plus longue toutes les 5
        var ry = dentRegle
        // Tick numbering starts at 1, so the fifth tick (120dp) and every fifth after it is 10dp
        // long. The others are 6dp, measured from the right edge.
        var rt = 1
        while (ry < size.height) {
            val lg = if (rt % majeur == 0) 10.dp.toPx() else 6.dp.toPx()
            drawLine(regle, Offset(size.width - lg, ry), Offset(size.width, ry), strokeWidth = trait)
            ry += dentRegle; rt++
        }
    }
}
