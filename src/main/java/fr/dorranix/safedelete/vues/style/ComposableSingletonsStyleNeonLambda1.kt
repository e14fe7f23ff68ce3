package fr.dorranix.safedelete.vues.style

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** L'icône qui ramène en haut de la liste. */
internal object ComposableSingletonsStyleNeonLambda1 {
    @Composable
    operator fun invoke() {
        // The content description is what screen readers announce; without it the arrow button
        // would be silent.
        Icon(
            imageVector = Icons.Filled.KeyboardArrowUp,
            contentDescription = "Haut de la liste",
        )
    }
}
