// Stand-in for androidx.activity.ComponentActivity and enableEdgeToEdge (androidx.activity, an Android AAR served only
// from Google's repository). No system UI answers an activity-result request here: a registered launcher answers at
// once with the contract's synchronous result. Only the members the project calls.
package androidx.activity

import android.app.Activity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

/** An [Activity] that can register activity-result contracts. */
open class ComponentActivity : Activity() {
    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: (O) -> Unit,
    ): ActivityResultLauncher<I> = object : ActivityResultLauncher<I>() {
        override fun launch(input: I) {
            callback(contract.getSynchronousResult(this@ComponentActivity, input))
        }
    }
}

/** Edge-to-edge drawing: there are no system bars to draw behind here, so nothing changes. */
fun ComponentActivity.enableEdgeToEdge() {}
