/*
 * Shows a remote image by URL through Sketch, drawing a status overlay above it in one box. A
 * single remembered image state drives everything: its load state sets the image's target opacity
 * and picks which overlay, if any, is drawn. The private composables only draw with theme colors
 * and hold no state beyond the shimmer's animation clock.
 */
package com.seldaro.ui.component.image

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.rememberAsyncImageState
import com.github.panpf.sketch.request.ComposableImageRequest
import com.github.panpf.sketch.request.LoadState

/**
 * Remote image loader. Uses Sketch's [AsyncImage] with a state-driven fade-in and
 * a shimmer while loading. If the load fails, an error tile is shown and [onFail] is notified.
 */
@Composable
fun AsyncImageView(
    url: String,
    modifier: Modifier = Modifier.fillMaxSize(),
    contentScale: ContentScale = ContentScale.Crop,
    contentDescription: String? = "photo",
    showPlaceholder: Boolean = true,
    onFail: () -> Unit = {},
) {
    val state = rememberAsyncImageState()
    // Opacity stays at 0 until the state reports Success, then animates to 1 over 280 ms; if the
    // state leaves Success, the image fades back out.
    val alpha by animateFloatAsState(
        targetValue = if (state.loadState is LoadState.Success) 1f else 0f,
        animationSpec = tween(280),
        label = "imgFade",
    )

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The image is always composed, even while invisible, so the request runs under the
        // overlays; alpha only hides it.
        AsyncImage(
            model = ComposableImageRequest(url),
            contentDescription = contentDescription,
            contentScale = contentScale,
            state = state,
            modifier = Modifier.fillMaxSize().alpha(alpha),
        )

        // Only Started and Error draw an overlay; Success and every other state show just the
        // image.
        when (val load = state.loadState) {
            is LoadState.Started -> if (showPlaceholder) ShimmerPlaceholder()
            is LoadState.Error -> {
                // Keyed on the error instance, so onFail runs once per new error, not on every
                // recomposition.
                LaunchedEffect(load) { onFail() }
                ErrorTile()
            }
            else -> Unit
        }
    }
}

@Composable
private fun ShimmerPlaceholder() {
    val transition = rememberInfiniteTransition(label = "imgShimmer")
    // The gradient start moves from -600 to 600 px every 1100 ms, then jumps back to -600 because
    // of Restart.
    val shift by transition.animateFloat(
        initialValue = -600f,
        targetValue = 600f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100),
            repeatMode = RepeatMode.Restart,
        ),
        label = "imgShimmerX",
    )
    // Base-lit-base stops make one bright band; with the end 300 px right and down from the start,
    // the band runs diagonally.
    val base = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
    val lit = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(base, lit, base),
                    start = Offset(shift, 0f),
                    end = Offset(shift + 300f, 300f),
                ),
            ),
    )
}

@Composable
private fun ErrorTile() {
    // Fills the box so it fully covers the faded-out image.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.BrokenImage,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
        )
    }
}
