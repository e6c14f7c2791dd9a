/*
 * Renders a full-screen refund policy page: a top bar whose back action asks the shared
 * AppNavigator to go back, above a scrollable column holding a bold heading and a body line. The
 * bar title and the heading both show the localized "refund_policy" string from the "ui" group,
 * and the body shows the "coming_soon" string from that group.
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

class RefundPolicyScreen {
    @Composable
    fun Content() {
        Column(modifier = Modifier.fillMaxSize()) {
            SeldaroTopBar(
                title = seldaroString("ui", "refund_policy"),
                onBack = { AppNavigator.shared().navigateBackSafe() },
            )

            // weight(1f) gives this column all the height left under the top bar, so
            // verticalScroll gets a bounded viewport; padding is applied after the scroll
            // modifier, so the lg inset scrolls along with the text.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                    .padding(SeldaroDesignSystem.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.lg),
            ) {
                Text(
                    text = seldaroString("ui", "refund_policy"),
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
