package com.seldaro.ui.component.avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.seldaro.ui.component.image.AsyncImageView
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Round avatar of [imageUrl] (a person icon while the URL is empty) with a small badge dot at its
 * bottom end.
 */
@Composable
fun AvatarWithBadge(imageUrl: String, size: Dp, modifier: Modifier = Modifier) {
    Box(modifier = modifier.size(size), contentAlignment = Alignment.BottomEnd) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerLow),
            contentAlignment = Alignment.Center,
        ) {
            if (imageUrl.isEmpty()) {
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = "User avatar",
                    modifier = Modifier.size(size - SeldaroDesignSystem.spacing.sm),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                AsyncImageView(imageUrl, contentDescription = "User avatar")
            }
        }
        // The badge is a quarter of the avatar, ringed in the surface colour so it stands off the image.
        Box(
            modifier = Modifier
                .size(size / 4)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary)
                .border(SeldaroDesignSystem.spacing.xxs, MaterialTheme.colorScheme.surface, CircleShape),
        )
    }
}
