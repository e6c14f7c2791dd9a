/*
 * Renders one FeedPost as a padded column: a header with the author's name and a more icon, the
 * post text and primary image when present, then an action row. The card holds no state. The liked
 * flag is recomputed from the post on each composition, and every button only passes post.id to
 * its callback. The parent must therefore supply an updated post for the heart or the counts to
 * change.
 */
package com.seldaro.communication.feed.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.ui.component.image.AsyncImageView
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * One feed post: author, text, first media item and the like / comment / share row. Each
 * action receives the post's id; the heart is filled when [currentUserId] has reacted.
 */
@Composable
fun FeedPostCard(
    post: FeedPost,
    currentUserId: String,
    onLike: (String) -> Unit,
    onComment: (String) -> Unit,
    onShare: (String) -> Unit,
) {
    // This one flag drives the heart's icon, its label and its tint together, so the three always
    // agree.
    val liked = post.isLikedBy(currentUserId)
    Column(modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.lg)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) takes the remaining width and pushes the more icon to the row's end. A
            // blank or whitespace-only name shows "User".
            Text(
                text = post.displayName.ifBlank { "User" },
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
            )
            ComposableSingletonsFeedPostCardKt.moreIcon()
        }
        // Blank text skips both the spacer and the text, so no empty gap is left above the image.
        if (post.text.isNotBlank()) {
            Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
            Text(text = post.text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        }
        // Only the primary media URL is shown. When it is blank, the spacer and the image are both
        // skipped. The image height reuses the skeletonLine spacing token.
        if (post.primaryMediaUrl.isNotBlank()) {
            Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
            AsyncImageView(
                url = post.primaryMediaUrl,
                modifier = Modifier.fillMaxWidth().height(SeldaroDesignSystem.spacing.skeletonLine),
            )
        }
        // No spacer precedes this row, so it sits directly under the last shown element, whether
        // the name, the text or the image.
        Row(horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // Only the id is passed; whether a tap likes or unlikes is left to the callback, which
            // can check the same isLikedBy state.
            IconButton(onClick = { onLike(post.id) }) {
                Icon(
                    imageVector = if (liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    contentDescription = if (liked) "Unlike" else "Like",
                    tint = if (liked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Shows the count from the post as given, so it does not change on tap until a new
            // post arrives.
            Text(text = post.heartCount.toString(), style = MaterialTheme.typography.labelMedium)
            // The icon and the count share one tap target. The leading space separates the number
            // from the icon.
            TextButton(onClick = { onComment(post.id) }) {
                Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = "Comments")
                Text(text = " ${post.commentTotal}")
            }
            IconButton(onClick = { onShare(post.id) }) {
                Icon(Icons.Outlined.Share, contentDescription = "Share")
            }
        }
    }
}
