/*
 * Lays out a full-height column with a top bar, whose back action asks the shared AppNavigator to
 * go back, above a body that shows a bold heading and a short message. Both texts come from
 * localized string lookups under the "ui" group.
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

/** Terms of Service — placeholder screen with standard top bar. */
class TermsScreen {

    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // The title uses the same "terms_of_service" key as the body heading, so changing that
            // string changes both.
            SeldaroTopBar(
                title = seldaroString("ui", "terms_of_service"),
                onBack = { AppNavigator.shared().navigateBackSafe() }
            )

            // weight(1f) gives the body all height left below the top bar. Because verticalScroll
            // comes before padding, the lg padding sits inside the scrolling content and scrolls
            // with it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(SeldaroDesignSystem.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.lg)
            ) {
                Text(
                    seldaroString("ui", "terms_of_service"),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )

                // spacedBy puts one lg gap between this message and the heading above.
                Text(
                    seldaroString("ui", "coming_soon"),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}
