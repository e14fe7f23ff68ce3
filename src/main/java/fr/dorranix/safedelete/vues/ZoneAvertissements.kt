package fr.dorranix.safedelete.vues

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.dorranix.safedelete.vues.commun.couleurs.Palette
import fr.dorranix.safedelete.vues.commun.types.Types

/**
 * La zone des avis : un nombre FIGÉ de lignes, toujours réservées, longues
 * d'une ligne stricte (troncature "…"). Les lignes en trop ne sont pas
 * affichées.
 */
@Composable
fun ZoneAvertissements(
  lignes: List<String>,
  palette: Palette,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 16.dp, end = 16.dp, bottom = 2.dp),
    verticalArrangement = Arrangement.Top,
  ) {
    // Always LIGNES_DE_PRECISION rows, so the height never changes. Missing entries render as
    // empty text: zero warnings still gives two blank rows. With three warnings, only the first
    // two are shown.
    repeat(LIGNES_DE_PRECISION) { index ->
      Text(
        text = lignes.getOrElse(index) { "" },
        color = palette.corpsTexte,
        style = Types.corps,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        minLines = 1,
      )
    }
  }
}
