// Stand-in for Compose's Android-only LocalContext: the Context of the window being drawn.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext n'est pas fourni") }
