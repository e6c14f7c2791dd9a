package com.seldaro.ai.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.ai.model.MessageImage
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Provides the [MessageImageLoader] used by chat image composables; defaults to
 * [ResidentImageLoader].
 */
val LocalMessageImageLoader: ProvidableCompositionLocal<MessageImageLoader> =
    staticCompositionLocalOf { ResidentImageLoader }

/** System/notice line — quiet, centered, muted. */
@Composable
private fun SystemBubble(text: String, modifier: Modifier = Modifier) {
    // fillMaxWidth is what lets TextAlign.Center center the line; at content width the text would
    // have no room to center in.
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = AiTheme.colors.textSecondary,
        textAlign = TextAlign.Center,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = AiSpacing.xs),
    )
}

/** Horizontally scrolling row of image thumbnails; each gets a remove action only when [onRemove] is set. */
@Composable
fun MessageImageStrip(
    images: List<MessageImage>,
    modifier: Modifier = Modifier,
    onRemove: ((String) -> Unit)? = null,
) {
    val scrollState = rememberScrollState()
    // spacedBy adds gaps only between thumbnails, not at the ends.
    Row(
        modifier = modifier.horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Each remove lambda is remembered per image, keyed on remove and image, so a thumbnail
        // gets the same lambda instance across recompositions until either changes. It passes only
        // image.id. A null onRemove passes null, so no remove action is shown.
        images.forEach { image ->
            MessageImageThumbnail(
                image = image,
                onRemove = onRemove?.let { remove ->
                    remember(remove, image) {
                        { remove(image.id) }
                    }
                },
            )
        }
    }
}
