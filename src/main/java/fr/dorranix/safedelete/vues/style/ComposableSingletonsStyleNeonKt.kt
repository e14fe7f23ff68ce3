package fr.dorranix.safedelete.vues.style

import androidx.compose.runtime.Composable

internal object ComposableSingletonsStyleNeonKt {
    /**
     * Kept in an object so that every caller shares one lambda instead of building a new one each
     * time.
     */
    internal val lambda1: @Composable () -> Unit = { ComposableSingletonsStyleNeonLambda1() }
}
