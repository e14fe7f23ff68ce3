// Stand-in for androidx.activity.compose.setContent: keeps the content, inside a provider of
// LocalContext = the activity, for the host (the desktop Compose test host) to draw.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    contenu = { CompositionLocalProvider(LocalContext provides this) { content() } }
}
