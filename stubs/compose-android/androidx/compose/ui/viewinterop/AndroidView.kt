// Stand-in for androidx.compose.ui.viewinterop.AndroidView from the Android Compose UI AAR, which can't go on a
// JVM class path. A desktop composition can't host an android.view.View: the view is created from
// LocalContext, kept for the composition's lifetime, updated on recomposition and released on disposal,
// and the slot is laid out as an empty box.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    onRelease: (T) -> Unit = {},
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    SideEffect { update(view) }
    DisposableEffect(view) { onDispose { onRelease(view) } }
    Box(modifier)
}
