/*
 * Renders a full-screen shipping policy page with the same layout as the refund policy screen: a
 * top bar whose back action calls navigateBackSafe on the shared AppNavigator, over a scrollable
 * body. The "shipping_policy" string from the "ui" group serves as both the bar title and the bold
 * heading, followed by the "coming_soon" string in body style.
 */
package com.seldaro.ui.screens.policy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class ShippingPolicyScreen {
    @Composable
    fun Content() {
        Column(modifier = Modifier.fillMaxSize()) {
            SeldaroTopBar(
                title = seldaroString("ui", "shipping_policy"),
                onBack = { AppNavigator.shared().navigateBackSafe() },
            )

            // Weighting this column by 1f bounds it to the space below the bar, which
            // verticalScroll needs; spacedBy puts an lg gap between the heading and the body, and
            // the padding, applied inside the scroll, moves with the content.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                    .padding(SeldaroDesignSystem.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.lg),
            ) {
                Text(
                    text = seldaroString("ui", "shipping_policy"),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = seldaroString("ui", "coming_soon"),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}
