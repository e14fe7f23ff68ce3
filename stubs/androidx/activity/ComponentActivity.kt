// Stand-in for androidx.activity.ComponentActivity (an AAR that no reachable registry serves):
// an android.app.Activity that is also a LifecycleOwner moved by its own callbacks, with the
// members the app calls: registerForActivityResult, the content kept by setContent, and
// enableEdgeToEdge. Launches go through the Activity's own requestPermissions and
// startIntentSenderForResult; answers come back through onRequestPermissionsResult and
// onActivityResult, as on a phone.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowInsets
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {

    private val registre = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registre

    /** What setContent was given, for the host that draws the window. */
    var contenu: (@Composable () -> Unit)? = null
        internal set

    private val demandes = ArrayList<Demande<*, *>>()

    private class Demande<I, O>(
        val contrat: ActivityResultContract<I, O>,
        val rappel: ActivityResultCallback<O>,
    )

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        val code = demandes.size + 1
        demandes += Demande(contract, callback)
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) = contract.lancer(this@ComponentActivity, code, input)
        }
    }

    private fun <O> repondre(code: Int, lire: (ActivityResultContract<*, O>) -> O) {
        @Suppress("UNCHECKED_CAST")
        val demande = demandes.getOrNull(code - 1) as Demande<*, O>? ?: return
        demande.rappel.onActivityResult(lire(demande.contrat))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        repondre<Any?>(requestCode) { it.lirePermissions(permissions, grantResults) }
    }

    @Deprecated("as in Activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        repondre<Any?>(requestCode) { it.lireResultat(resultCode, data) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registre.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registre.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registre.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registre.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registre.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registre.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}

/** Draws behind the system bars: the window no longer fits them. */
fun ComponentActivity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
    window.decorView.setOnApplyWindowInsetsListener { vue, encarts: WindowInsets -> vue.onApplyWindowInsets(encarts) }
}
