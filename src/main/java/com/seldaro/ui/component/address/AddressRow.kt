/*
 * Draws a full-width, fixed-height row that can be tapped, showing a home icon, the localized
 * address title and a trailing arrow. The row keeps no state of its own and reports taps only
 * through the caller's onClick lambda. Its sizes and shapes come from SeldaroDesignSystem, and its
 * colors come from MaterialTheme.
 */
package com.seldaro.ui.component.address

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleRight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role

import com.seldaro.ui.locale.AppLocalization
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun AddressRow(onClick: () -> Unit) {
    // Modifier order matters here. The outer horizontal padding insets the background, and clip
    // comes before clickable so the ripple stays inside the rounded shape. The xs padding comes
    // after clickable, so the tap area also covers that inner padding.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(SeldaroDesignSystem.spacing.avatarMedium)
                .padding(horizontal = SeldaroDesignSystem.spacing.sm)
                .background(
                    MaterialTheme.colorScheme.surfaceContainerHigh,
                    SeldaroDesignSystem.shapes.small
                )
                .clip(SeldaroDesignSystem.shapes.small)
                .semantics { role = Role.Button }
                .clickable { onClick() }
                .padding(SeldaroDesignSystem.spacing.xs),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The three weights share the row's width in proportion. Their total is 0.28, so the icon
        // gets about 18%, the title about 71% and the arrow about 11%.
        Icon(
            imageVector = Icons.Default.Home,
            contentDescription = "Home",
            modifier = Modifier.weight(0.05f),
            tint = MaterialTheme.colorScheme.primary
        )

        Text(
            text = AppLocalization().localization().address.addressTitle,
            modifier = Modifier.weight(0.2f)
        )

        Icon(
            imageVector = Icons.Filled.ArrowCircleRight,
            contentDescription = "Open address",
            modifier = Modifier.weight(0.03f),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
