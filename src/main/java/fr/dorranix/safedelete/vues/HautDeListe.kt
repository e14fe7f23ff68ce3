package fr.dorranix.safedelete.vues

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Icône de retour en haut de la liste. */
public val HautDeListe: @Composable () -> Unit = {
  Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Haut de la liste")
}
