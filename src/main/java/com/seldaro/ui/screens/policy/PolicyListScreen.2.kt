package com.seldaro.ui.screens.policy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * One tappable row for a policy: icon tile, title and description, then a chevron; a tap navigates
 * to policy.route through the shared navigator.
 */
@Composable
private fun PolicyCard(policy: Policy) {
    // Keyed on policy, so the click lambda is rebuilt only when policy changes and the card keeps
    // one onClick across recompositions.
    val onClick = remember(policy) { { AppNavigator.shared().navigate(policy.route) } }
    SeldaroElevatedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
        ),
        shape = SeldaroDesignSystem.shapes.medium
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SeldaroDesignSystem.spacing.lg),
            horizontalArrangement = Arrangement.spacedBy(
                SeldaroDesignSystem.spacing.md
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed-size tile; the Box centres the smaller icon inside it.
            Surface(
                modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus),
                shape = SeldaroDesignSystem.shapes.medium,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = policy.icon,
                        contentDescription = "",
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.sectionGap),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                }
            }
            // weight(1f) gives the text column all width left after the icon tile and chevron, so
            // long titles or descriptions wrap instead of pushing the chevron off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(
                    SeldaroDesignSystem.spacing.xs
                ),
            ) {
                Text(
                    text = policy.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = policy.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The chevron's description comes from the localized "ui" strings, under the
            // "view_details" key.
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = seldaroString(
                    "ui",
                    "view_details"
                ),
                modifier = Modifier.size(SeldaroDesignSystem.spacing.xl),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
