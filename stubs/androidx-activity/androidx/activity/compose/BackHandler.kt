// Stand-in for androidx.activity.compose.BackHandler / PredictiveBackHandler (androidx.activity:activity-compose, an
// Android AAR served only from Google's repository). Passes through to the Compose Multiplatform back handler
// (org.jetbrains.compose.ui:ui-backhandler) already on the class path. Only the members the project calls.
package androidx.activity.compose

import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.Flow

/** One step of a predictive back gesture; its progress runs from 0 to 1. */
typealias BackEventCompat = androidx.compose.ui.backhandler.BackEventCompat

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    androidx.compose.ui.backhandler.BackHandler(enabled, onBack)
}

@Composable
fun PredictiveBackHandler(enabled: Boolean = true, onBack: suspend (progress: Flow<BackEventCompat>) -> Unit) {
    androidx.compose.ui.backhandler.PredictiveBackHandler(enabled, onBack)
}
