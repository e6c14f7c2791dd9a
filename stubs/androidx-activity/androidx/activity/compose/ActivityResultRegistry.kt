// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult (androidx.activity:activity-compose, an
// Android AAR served only from Google's repository). Without a hosting Activity, a launch answers at once with the
// contract's synchronous result. Only the members the project calls.
package androidx.activity.compose

import android.content.Context
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** Launches [contract] requests and hands each answer to the latest onResult. */
class ManagedActivityResultLauncher<I, O> internal constructor(
    private val context: Context,
    private val contract: ActivityResultContract<I, O>,
    private val onResult: () -> ((O) -> Unit),
) {
    fun launch(input: I) {
        onResult()(contract.getSynchronousResult(context, input))
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val context = LocalContext.current
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(context, contract) { ManagedActivityResultLauncher(context, contract) { currentOnResult.value } }
}
