/*
 * Holds four composable lambdas as object fields, so each lambda instance is built once and shared
 * by every composition that uses it. The first two need a LazyItemScope receiver, so they run as
 * lazy list item content: a bottom spacer sized by the xxl spacing token, and a centered version
 * line built from AppConfig.shared().version. The other two take no receiver and fill their parent
 * to center an icon. Theme colors, typography and spacing tokens are read each time a lambda
 * composes, not when the object loads.
 */
package com.seldaro.ui.screens.account

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.core.app.AppConfig
import com.seldaro.ui.theme.SeldaroDesignSystem

// Shared, capture-free composable lambdas of the account screen.
internal object ComposableSingletonsAccountScreenKt {

    // Bottom spacer of the account list.
    internal val listBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxl))
    }

    // App version footer.
    internal val versionFooter: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Version " + AppConfig.shared().version,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = SeldaroDesignSystem.spacing.lg),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall
        )
    }

    // Avatar placeholder icon.
    internal val avatarPlaceholder: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The icon keeps the fixed avatar spacing size whatever bounds the caller gives the
            // Box, and the Box centers it; "Account" is the text accessibility services read for
            // it.
            Icon(
                imageVector = Icons.Default.AccountCircle,
                contentDescription = "Account",
                modifier = Modifier.size(SeldaroDesignSystem.spacing.avatar),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    // Edit profile badge icon.
    internal val editProfileBadge: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The onPrimary tint only contrasts on a primary-colored surface, and this Box draws
            // no background of its own; the icon uses the lg spacing token as its size.
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "Edit Profile",
                modifier = Modifier.size(SeldaroDesignSystem.spacing.lg),
                tint = MaterialTheme.colorScheme.onPrimary
            )
        }
    }
}
