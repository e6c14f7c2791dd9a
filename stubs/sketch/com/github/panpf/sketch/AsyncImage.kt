// Stand-in for Sketch's Compose AsyncImage (com.github.panpf.sketch), which has no JVM artifact served here.
// Only the members the project calls: it fetches the URL off the main thread, decodes it with Skia and draws it,
// reporting Started/Success/Error through AsyncImageState.
package com.github.panpf.sketch

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.github.panpf.sketch.request.ComposableImageRequest
import com.github.panpf.sketch.request.LoadState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI

/** Load state of one [AsyncImage]. */
class AsyncImageState {
    var loadState: LoadState? by mutableStateOf(null)
        internal set
    internal var bitmap: ImageBitmap? by mutableStateOf(null)
}

@Composable
fun rememberAsyncImageState(): AsyncImageState = remember { AsyncImageState() }

@Composable
fun AsyncImage(
    model: ComposableImageRequest,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    state: AsyncImageState = rememberAsyncImageState(),
    contentScale: ContentScale = ContentScale.Fit,
) {
    LaunchedEffect(model.uri) {
        state.loadState = LoadState.Started
        state.bitmap = null
        try {
            // Fetches through java.net's URL stream with no memory or disk cache and ignores any
            // Sketch set up through SingletonSketch, unlike Sketch, which loads through its
            // registered fetchers and caches what it loads.
            val bytes = withContext(Dispatchers.IO) { URI(model.uri).toURL().openStream().use { it.readBytes() } }
            state.bitmap = org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
            state.loadState = LoadState.Success
        } catch (e: Exception) {
            state.loadState = LoadState.Error(e)
        }
    }
    val bitmap = state.bitmap
    if (bitmap != null) {
        Image(bitmap, contentDescription, modifier, contentScale = contentScale)
    }
}

@Composable
fun AsyncImage(
    uri: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    state: AsyncImageState = rememberAsyncImageState(),
    contentScale: ContentScale = ContentScale.Fit,
) = AsyncImage(ComposableImageRequest(uri.orEmpty()), contentDescription, modifier, state, contentScale)
