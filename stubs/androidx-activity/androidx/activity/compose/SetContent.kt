// Stand-in for androidx.activity.compose.setContent (androidx.activity:activity-compose, an Android AAR served only
// from Google's repository). There is no Android view system to host Compose here, so the content is composed by
// Compose's desktop runtime in an off-screen ImageComposeScene, with LocalContext set to the activity. As on a device,
// the scene runs on the main thread: its effects run on Dispatchers.Main (the main looper), and it is drawn there.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers

private val scenes = WeakHashMap<ComponentActivity, ImageComposeScene>()

/** Composes [content] as this activity's content, replacing any content set before. */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    scenes.remove(this)?.close()
    scenes[this] = ImageComposeScene(width = 1080, height = 1920, coroutineContext = Dispatchers.Main) {
        CompositionLocalProvider(LocalContext provides this@setContent) { content() }
    }
}

/** The scene that holds this activity's content, for drawing it to an image and reading its semantics. */
val ComponentActivity.composeScene: ImageComposeScene? get() = scenes[this]
