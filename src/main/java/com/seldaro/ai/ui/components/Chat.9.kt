package com.seldaro.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.seldaro.ai.ai.GeneratedMedia
import com.seldaro.ai.ai.MediaKind
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The default player ignores play requests, so audio and video cards do nothing when tapped unless
 * a player is provided higher up.
 */
private val LocalGeneratedMediaPlayer: ProvidableCompositionLocal<GeneratedMediaPlayer> =
    staticCompositionLocalOf { GeneratedMediaPlayer {} }

@Composable
fun GeneratedMediaView(
    media: List<GeneratedMedia>,
    modifier: Modifier = Modifier,
) {
    // An empty list emits nothing, not even an empty column.
    if (media.isEmpty()) return
    val player = LocalGeneratedMediaPlayer.current
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        media.forEach { item ->
            when (item.kind) {
                MediaKind.IMAGE -> GeneratedImage(item)
                // The play callback is remembered per player and item so each card keeps the same
                // lambda across recompositions.
                MediaKind.AUDIO, MediaKind.VIDEO ->
                    GeneratedMediaCard(
                        media = item,
                        playable = true,
                        onPlay = remember(player, item) { { _: GeneratedMedia -> player.play(item) } },
                    )
                MediaKind.DOCUMENT -> GeneratedMediaCard(item, playable = false, onPlay = null)
            }
        }
    }
}

/**
 * Shows the decoded picture when the payload yields one; once decoding has finished
 * without a bitmap, falls back to the media card. Nothing is shown while decoding.
 */
@Composable
private fun GeneratedImage(media: GeneratedMedia) {
    val base64 = media.base64
    // Remember per-media so the decode isn't redone on every recomposition.
    var bitmap by remember(base64) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(base64) { mutableStateOf(false) }

    // A new payload cancels any decode still running for the old one and starts again with freshly
    // reset state.
    LaunchedEffect(base64) {
        // A null or blank payload skips decoding and leaves the bitmap null. Decoding itself runs
        // off the main thread.
        bitmap = base64?.takeIf { it.isNotBlank() }?.let { withContext(Dispatchers.Default) { decodeImage(it) } }
        // This is set even on success, but it only matters when no bitmap came back.
        failed = true
    }

    // The value is copied into a local because a delegated var cannot be smart-cast.
    when (val ready = bitmap) {
        null ->
            if (failed) {
                // No bitmap could be recovered: fall back to the card.
                GeneratedMediaCard(media, playable = false, onPlay = null)
            }
        else ->
            Surface(
                shape = RoundedCornerShape(AiRadius.md),
                color = AiTheme.colors.panelAlt,
                border = BorderStroke(AiRadius.hairline, AiTheme.colors.border),
            ) {
                Image(
                    bitmap = ready,
                    contentDescription = "Generated image",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
    }
}
