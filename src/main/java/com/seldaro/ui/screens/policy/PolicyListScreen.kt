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

class PolicyListScreen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        val horizontalPadding = adaptiveHorizontalPadding()
        // Built once per composition, so recompositions reuse the same Policy instances instead of
        // rebuilding the list.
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

        // The list is padded by the scaffold's inner padding so the first item starts below the
        // top bar.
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
                // The intro card is the first item and has no key, so it always stays at the top.
                item {
                    GlassCard {
                        Text(
                            text = "Important Information",
                            style = SeldaroDesignSystem.textStyles.heading3,
                            color = SeldaroDesignSystem.colors.textPrimary,
                        )
                        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))
                        Text(
                            text = "Please read our policies carefully. By using our services, you agree to these terms and conditions.",
                            style = SeldaroDesignSystem.textStyles.bodyMedium,
                            color = SeldaroDesignSystem.colors.textSecondary,
                            lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified,
                        )
                    }
                }
                
                // Titles are the item keys. LazyColumn rejects duplicate keys, so every title in
                // the list must be unique.
                items(policies, key = { it.title }) { policy ->
                    PolicyCard(policy = policy)
                }
                
                // This spacer adds to the bottom content padding and the spacedBy gap before it.
                // The space after the last card is md + lg + lg.
                item {
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.lg))
                }
            }
        }
    }
}
