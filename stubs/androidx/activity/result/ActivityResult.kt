// Stand-in for androidx.activity.result (an AAR that no reachable registry serves): the result
// of an activity started for a result, the callback, the launcher and IntentSenderRequest.
package androidx.activity.result

import android.content.Intent
import android.content.IntentSender

class ActivityResult(val resultCode: Int, val data: Intent?)

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}

class IntentSenderRequest private constructor(val intentSender: IntentSender) {
    class Builder(private val intentSender: IntentSender) {
        fun build() = IntentSenderRequest(intentSender)
    }
}
