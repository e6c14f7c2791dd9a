package com.seldaro.ui.component.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ui.component.avatar.AvatarWithBadge
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Full-width profile header: the profile picture at [profile] (a URL; empty shows a person icon),
 * centred. Tapping the picture calls [onClick].
 */
@Composable
fun ProfileHeader(profile: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.lg),
        contentAlignment = Alignment.Center,
    ) {
        AvatarWithBadge(
            imageUrl = profile,
            size = SeldaroDesignSystem.spacing.avatar,
            modifier = Modifier.clickable(onClick = onClick),
        )
    }
}
