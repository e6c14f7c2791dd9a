/*
 * Renders a scrollable screen that lists four fixed policy entries beneath a top app bar titled
 * Policies. Content builds the Policy list once and lays out one lazy column with three parts in
 * order: an introductory glass card, one PolicyCard per entry, and a trailing spacer. Each
 * PolicyCard shows the entry's icon, title and description. When tapped, it hands the entry's
 * route to the shared AppNavigator. Spacing and shapes come from SeldaroDesignSystem, and colors
 * come from it and the Material theme.
 */
package com.seldaro.ui.screens.policy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CurrencyExchange
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.theme.SeldaroDesignSystem
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ui.component.card.SeldaroCard
import com.seldaro.ui.component.card.SeldaroCardVariant
import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.navigator.AppNavigator

/**
 * Stateless screen holder with no constructor parameters; Content is its only member.
 */
class PolicyListScreen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        // Read once per composition and used as both the start and end content padding of the
        // list, so the side margins follow whatever adaptiveHorizontalPadding returns for the
        // current layout.
        val horizontalPadding = adaptiveHorizontalPadding()
        // remember without keys builds this list on first composition and reuses the same instance
        // on every recomposition of Content. This keeps the Policy objects, and so the title keys
        // below, stable.
        val policies = remember {
            listOf(
                Policy(
                    title = "Privacy Policy",
                    description = "How we collect, use, and protect your personal information",
                    icon = Icons.Default.PrivacyTip,
                    route = "policy/privacy",
                ),
                Policy(
                    title = "Terms of Service",
                    description = "Terms and conditions for using our platform",
                    icon = Icons.Default.Description,
                    route = "policy/terms",
                ),
                Policy(
                    title = "Refund Policy",
                    description = "Our policy for returns, refunds, and exchanges",
                    icon = Icons.Default.CurrencyExchange,
                    route = "policy/refund",
                ),
                Policy(
                    title = "Shipping Policy",
                    description = "Delivery times, shipping costs, and tracking information",
                    icon = Icons.Default.LocalShipping,
                    route = "policy/shipping",
                ),
            )
        }

        // Scaffold passes paddingValues for the top bar, and the LazyColumn applies them as an
        // outer modifier so the first item is not drawn under the bar. The separate contentPadding
        // sits inside the scrollable area, so items can scroll through those margins.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Policies") },
                )
            },
        ) { paddingValues ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentPadding = PaddingValues(
                    start = horizontalPadding,
                    top = SeldaroDesignSystem.spacing.lg,
                    end = horizontalPadding,
                    bottom = SeldaroDesignSystem.spacing.lg,
                ),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
            ) {
                // The introduction is a single unkeyed item placed first, so it scrolls away with
                // the list rather than staying pinned.
                item {
                    SeldaroCard(variant = SeldaroCardVariant.Glass) {
                        Text(
                            text = "Important Information",
                            style = MaterialTheme.typography.headlineSmall,
                            color = SeldaroDesignSystem.colors.textPrimary,
                        )
                        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))
                        Text(
                            text = "Please read our policies carefully. By using our services, you agree to these terms and conditions.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = SeldaroDesignSystem.colors.textSecondary,
                            lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified,
                        )
                    }
                }
                
                // Items are keyed by title, so every title must be unique, because Compose lazy
                // lists reject duplicate keys at runtime. Keys also let each item's state follow
                // its entry if the list order changes.
                items(policies, key = { it.title }) { policy ->
                    PolicyCard(policy = policy)
                }
                
                // Extra end space: with spacedBy(md) between items and lg bottom content padding,
                // the total space after the last policy card is md + lg + lg.
                item {
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.lg))
                }
            }
        }
    }
}

/**
 * Draws one tappable policy row inside an elevated card: an icon tile, a text column and a
 * chevron.
 */
@Composable
private fun PolicyCard(policy: Policy) {
    // remember(policy) keeps the same click lambda across recompositions until a Policy with
    // different values arrives, since data class equality compares all four fields. The lambda
    // reaches the shared navigator only when clicked, passing that policy's route.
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
            // A fixed square tile of touchPlus size. The Box centers the icon, which is sized with
            // sectionGap, inside the tile.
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
            // weight(1f) gives the text column all the width left after the tile and the chevron.
            // Long titles or descriptions therefore wrap instead of pushing the chevron out of the
            // row.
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
            // The chevron's accessibility label is looked up through seldaroString with the ui
            // group and the view_details key. The other text on this screen is written directly as
            // string literals.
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
