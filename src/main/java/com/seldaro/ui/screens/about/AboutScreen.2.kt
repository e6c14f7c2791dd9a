package com.seldaro.ui.screens.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Card for an external link. A tap leaves the app through the platform URI handler.
 */
@Composable
fun SocialLinkCard(link: SocialLink) {
    val uriHandler = LocalUriHandler.current
    SeldaroElevatedCard(
        onClick = { 
            try {
                // The handle is passed to openUri as a URI and also shown as the subtitle, so it
                // must be a full openable address. If openUri throws, for example when nothing can
                // handle it, the error is only logged and the tap has no visible effect.
                uriHandler.openUri(link.handle)
            } catch (e: Exception) {
                SeldaroLogger.e("AboutScreen", "Failed to open ${link.handle}: ${e.message}")
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = SeldaroDesignSystem.shapes.medium,
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.lg),
            horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The circle is sized to the minimum touch dimension, and the icon inside is a
            // separate, independently sized token centred by the Box.
            Surface(
                modifier = Modifier.size(SeldaroDesignSystem.spacing.minTouch),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = link.icon,
                        contentDescription = "",
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
            // weight(1f) gives the text column all remaining width, which keeps the trailing icon
            // against the end edge however long the handle is.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = link.name,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = link.handle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The auto-mirrored icon flips in right-to-left layouts, so the arrow keeps pointing
            // outward.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                contentDescription = seldaroString("ui", "open_link"),
                modifier = Modifier.size(SeldaroDesignSystem.spacing.xl),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
/**
 * Card for a legal page. Unlike SocialLinkCard, a tap stays in the app and navigates to link.route
 * through the shared navigator.
 */
@Composable
fun LegalLinkCard(link: LegalLink) {
    SeldaroElevatedCard(
        onClick = { AppNavigator.shared().navigate(link.route) },
        modifier = Modifier.fillMaxWidth(),
        shape = SeldaroDesignSystem.shapes.medium,
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.lg),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = link.title,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
            )
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = seldaroString("ui", "view_details"),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
