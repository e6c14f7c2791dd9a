package com.seldaro.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image as ImageIcon
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.MessageImage
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val ImageThumbnailSize = 72.dp

/** Loader used to resolve attached message images to a local path; the default resolves none. */
val LocalMessageImageLoader: ProvidableCompositionLocal<MessageImageLoader> = staticCompositionLocalOf {
    object : MessageImageLoader {
        override suspend fun load(image: MessageImage): String? = null
    }
}

/**
 * Thumbnail for an attached message image. The image path is resolved through
 * [LocalMessageImageLoader] and decoded off the main thread; until a bitmap is available the
 * media type and, once resolved, the byte size are shown. A non-null [onRemove] adds a remove
 * button in the top-end corner.
 */
@Composable
fun MessageImageThumbnail(
    image: MessageImage,
    modifier: Modifier = Modifier,
    onRemove: (() -> Unit)? = null,
) {
    val loader = LocalMessageImageLoader.current
    // Both states are keyed on image.id, so showing a different image resets to the placeholder
    // instead of keeping the previous bitmap.
    var bitmap by remember(image.id) { mutableStateOf<ImageBitmap?>(null) }
    var resolved by remember(image.id) { mutableStateOf(false) }
    // Restarted whenever image.id changes, which cancels a load still running for the old image.
    LaunchedEffect(image.id) {
        val path = loader.load(image)
        // A null or blank path keeps the placeholder, but resolved still becomes true below so the
        // byte size replaces the ellipsis.
        bitmap = if (path.isNullOrBlank()) null else {
            // Decoding runs on Dispatchers.Default so a large image does not block the UI thread.
            withContext(Dispatchers.Default) { decodeImage(path) }
        }
        resolved = true
    }
    Box(modifier = modifier) {
        Surface(
            modifier = Modifier
                .size(ImageThumbnailSize),
            shape = RoundedCornerShape(AiRadius.sm),
            color = AiTheme.colors.panelAlt,
            border = BorderStroke(AiRadius.hairline, AiTheme.colors.border),
        ) {
            // A local copy is needed because a delegated state property cannot be smart-cast to
            // non-null.
            val decoded = bitmap
            if (decoded != null) {
                Image(
                    bitmap = decoded,
                    contentDescription = "Attached image",
                    modifier = Modifier.size(ImageThumbnailSize),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Column(
                    modifier = Modifier
                        .size(ImageThumbnailSize)
                        .padding(AiSpacing.xs),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = Icons.Default.ImageIcon,
                        contentDescription = null,
                        modifier = Modifier.size(AiSpacing.xl),
                        tint = AiTheme.colors.textTertiary,
                    )
                    // Shows the subtype only, e.g. "image/png" becomes "PNG"; without a '/', the
                    // whole media type is shown. Locale.ROOT keeps the uppercasing from changing
                    // with the device language.
                    Text(
                        text = image.mediaType.substringAfter('/').uppercase(Locale.ROOT),
                        color = AiTheme.colors.textSecondary,
                        maxLines = 1,
                        style = AiTheme.type.caption,
                    )
                    Text(
                        text = if (resolved) {
                            formatImageBytes(image.byteSize)
                        } else {
                            "…"
                        },
                        color = AiTheme.colors.textTertiary,
                        style = AiTheme.type.caption,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        // Drawn after the thumbnail Surface so it sits on top within the Box.
        if (onRemove != null) {
            Surface(
                modifier = Modifier.align(Alignment.TopEnd),
                shape = RoundedCornerShape(AiRadius.pill),
                color = AiTheme.colors.panel,
                border = BorderStroke(AiRadius.hairline, AiTheme.colors.border),
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Remove attached image",
                    modifier = Modifier
                        .seldaroPress(onClick = { onRemove() })
                        .padding(AiSpacing.xs)
                        .size(AiSpacing.md),
                    tint = AiTheme.colors.textSecondary,
                )
            }
        }
    }
}
