package com.seldaro.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import com.seldaro.ai.ai.MediaAttachment
import com.seldaro.ai.ai.MediaKind
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

private fun messageImageThumbnailLambda1(it: MutableState<ImageBitmap?>): ImageBitmap? = it.value
private fun messageImageThumbnailLambda4(it: MutableState<Boolean>): Boolean = it.value
private fun messageImageThumbnailLambda5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun formatImageBytes(bytes: Long): String {
    // Zero or negative sizes show a dash instead of a number.
    if (bytes <= 0) return "—"
    if (bytes < 1024) return "$bytes B"
    // Whole KB, truncated: 1,536 bytes shows as "1 KB".
    if (bytes < 1024L * 1024L) return "${bytes / 1024} KB"
    // Integer tenths of a MiB, truncated rather than rounded: 1,572,864 bytes gives 15 tenths,
    // shown as "1.5 MB".
    val tenths = bytes * 10 / (1024L * 1024L)
    return "${tenths / 10}.${tenths % 10} MB"
}

@Composable
private fun mediaKindIcon(kind: MediaKind): ImageVector = when (kind) {
    MediaKind.IMAGE -> Icons.Default.Image
    MediaKind.AUDIO -> Icons.Default.MusicNote
    MediaKind.VIDEO -> Icons.Default.Movie
    MediaKind.DOCUMENT -> Icons.Default.Description
}

/** Compact horizontally scrolling row of attachment chips, optionally removable. */
@Composable
fun MediaAttachmentChips(
    attachments: List<MediaAttachment>,
    modifier: Modifier = Modifier,
    onRemove: ((Int) -> Unit)? = null
) {
    // An empty list emits no row at all, so no spacing is left behind.
    if (attachments.isEmpty()) return
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        attachments.forEachIndexed { index, attachment ->
            MediaAttachmentChip(
                attachment,
                onRemove = onRemove?.let { remove -> remember(remove, index) { { remove(index) } } }
            )
        }
    }
}

@Composable
private fun MediaAttachmentChip(attachment: MediaAttachment, onRemove: (() -> Unit)? = null) {
    Surface(
        shape = RoundedCornerShape(AiRadius.pill),
        color = AiTheme.colors.panelAlt,
        border = BorderStroke(AiRadius.hairline, AiTheme.colors.border)
    ) { MediaAttachmentChipLambda0(attachment, onRemove) }
}
