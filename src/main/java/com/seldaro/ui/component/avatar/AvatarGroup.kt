/*
 * Draws an overlapping row of circular avatar placeholders for a list of entries and adds a "+N"
 * badge when the list is longer than the visible limit. Each avatar is shifted 20 dp further right
 * than the one before, so they overlap whenever avatarSize is larger than 20 dp. Avatars earlier
 * in the list are stacked above later ones, and the badge sits beneath all of them.
 */
package com.seldaro.ui.component.avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun AvatarGroup(
    avatarUrls: List<String>,
    maxVisible: Int = 3,
    avatarSize: Dp = SeldaroDesignSystem.spacing.xxxl,
    modifier: Modifier = Modifier
) {
    // maxVisible must not be negative, because take throws for a negative count; a list shorter
    // than the limit is shown in full.
    val visible = avatarUrls.take(maxVisible)
    // This is zero or negative when everything fits, which suppresses the badge. For example, 5
    // entries with maxVisible 3 gives 2, shown as "+2".
    val remaining = avatarUrls.size - maxVisible

    Box(modifier = modifier.wrapContentWidth(), contentAlignment = Alignment.TopStart) {
        // The z-index is maxVisible minus index, so with the default of 3 the avatars get 3, 2 and
        // 1 and the first one is drawn on top.
        visible.forEachIndexed { index, _ ->
            Box(
                modifier = Modifier
                    .offset(x = (index * 20).dp, y = 0.dp)
                    .size(avatarSize)
                    .zIndex((maxVisible - index).toFloat())
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceContainerLow)
                    .border(SeldaroDesignSystem.spacing.xxs, MaterialTheme.colorScheme.surface, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The icon is smaller than its circle by spacing.sm, so the circle's background
                // shows as a ring around it.
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = "User avatar",
                    modifier = Modifier.size(avatarSize - SeldaroDesignSystem.spacing.sm),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        if (remaining > 0) {
            // The badge goes in the next 20 dp slot, so with 3 visible avatars it sits at 60 dp.
            Box(
                modifier = Modifier
                    .offset(x = (visible.size * 20).dp, y = 0.dp)
                    .size(avatarSize)
                    .zIndex(0f)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .border(SeldaroDesignSystem.spacing.xxs, MaterialTheme.colorScheme.surface, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "+$remaining",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
