// Stand-in for androidx.compose.ui.platform.LocalContext from the Android Compose UI AAR, which can't go on a
// JVM class path (the build compiles Compose against the desktop jars). Only the member the project calls.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

/** The Android [Context] the composition runs in; the host provides it. */
val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
