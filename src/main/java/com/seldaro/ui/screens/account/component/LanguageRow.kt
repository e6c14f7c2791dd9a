/*
 * Renders a full-width tappable settings row with a globe icon, the localized language label
 * followed by the current language name in parentheses, and a trailing arrow. Tapping anywhere on
 * the row sends the shared navigator to the language selection route.
 */
package com.seldaro.ui.screens.account.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleRight
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.seldaro.core.feature.auth.model.Language
import com.seldaro.core.navigation.AccountRoute
import com.seldaro.ui.locale.AppLocalization
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * A null language is allowed; the label and the icon description then end in empty parentheses,
 * such as "(…)" with nothing inside.
 */
@Composable
fun LanguageRow(
    language: Language?
) {
    // Modifier order matters: the outer horizontal padding comes before the background, so the
    // colored shape is inset from the screen edges. The clip comes before clickable, so the ripple
    // stays inside the rounded shape. The inner padding comes after clickable, so it still counts
    // as touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(SeldaroDesignSystem.spacing.avatarMedium)
            .padding(
                start = SeldaroDesignSystem.spacing.sm,
                top = 0.dp,
                end = SeldaroDesignSystem.spacing.sm,
                bottom = 0.dp
            )
            .background(
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                shape = SeldaroDesignSystem.shapes.small
            )
            .clip(shape = SeldaroDesignSystem.shapes.small)
            .clickable { AppNavigator.shared().navigate(AccountRoute.SelectLanguage) }
            .padding(SeldaroDesignSystem.spacing.xs),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The three weights add up to 0.28, so the row splits its width as 0.05/0.28 ≈ 18% for
        // this icon, 0.2/0.28 ≈ 71% for the label and 0.03/0.28 ≈ 11% for the arrow.
        Icon(
            imageVector = Icons.Filled.Language,
            contentDescription = "Language (${language?.name ?: ""})",
            modifier = Modifier.weight(0.05f),
            tint = MaterialTheme.colorScheme.primary
        )
        Text(
            text = "${AppLocalization().localization().accounts.language} (${language?.name ?: ""})",
            modifier = Modifier
                .weight(0.2f)
        )
        Icon(
            imageVector = Icons.Filled.ArrowCircleRight,
            contentDescription = "Language",
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(0.03f)
        )
    }
}
