// Stand-in for androidx.activity.result.contract: the three contracts the app registers. Each
// launches through the Activity's own call and reads the answer it gets back.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest

abstract class ActivityResultContract<I, O> {
    internal abstract fun lancer(activite: Activity, code: Int, entree: I)
    internal open fun lirePermissions(permissions: Array<String>, resultats: IntArray): O = error("pas une demande de permissions")
    internal open fun lireResultat(code: Int, donnees: Intent?): O = error("pas une demande d'activité")
}

object ActivityResultContracts {

    /**
     * Always launches the prompt, whereas the library's contract answers at once when every
     * permission is already granted.
     */
    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun lancer(activite: Activity, code: Int, entree: Array<String>) = activite.requestPermissions(entree, code)
        override fun lirePermissions(permissions: Array<String>, resultats: IntArray) =
            permissions.indices.associate { permissions[it] to (resultats.getOrNull(it) == PackageManager.PERMISSION_GRANTED) }
    }

    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun lancer(activite: Activity, code: Int, entree: String) = activite.requestPermissions(arrayOf(entree), code)
        override fun lirePermissions(permissions: Array<String>, resultats: IntArray) =
            resultats.firstOrNull() == PackageManager.PERMISSION_GRANTED
    }

    class StartIntentSenderForResult : ActivityResultContract<IntentSenderRequest, ActivityResult>() {
        /**
         * Sends no fill-in Intent or flags, which the library's IntentSenderRequest can carry.
         */
        override fun lancer(activite: Activity, code: Int, entree: IntentSenderRequest) =
            activite.startIntentSenderForResult(entree.intentSender, code, null, 0, 0, 0)
        override fun lireResultat(code: Int, donnees: Intent?) = ActivityResult(code, donnees)
    }
}
