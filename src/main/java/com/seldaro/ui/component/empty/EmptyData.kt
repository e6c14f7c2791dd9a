/*
 * Shows an empty-state block with a localized message and a tappable refresh icon, but only after
 * the view model reports that loading is done. The composable reads the view model's loading
 * state, so it recomposes whenever that flag changes. While loading is true, it draws nothing.
 */
package com.seldaro.ui.component.empty

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seldaro.core.app.AppViewModel
import com.seldaro.ui.locale.AppLocalization
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun EmptyData(
    name: String = "",
    viewModel: AppViewModel?,
    onClickRetry: () -> Unit = {},
) {
    // When viewModel is null, the elvis operator returns early, so neither the message nor the
    // retry icon appears.
    val isLoading by viewModel?.isLoading?.collectAsState() ?: return
    if (!isLoading) {
        // The fixed 400dp height and centered arrangement keep the message and icon in the middle
        // of that box, whatever the parent's size.
        Column(
            modifier = Modifier.fillMaxWidth().height(400.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = AppLocalization().localization().employee.employeeAlertTitleMessage,
                modifier =
                    Modifier.padding(
                        start = SeldaroDesignSystem.spacing.xxxl,
                        end = SeldaroDesignSystem.spacing.xxxl,
                        bottom = SeldaroDesignSystem.spacing.xxxl,
                    ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 30.sp,
                style = MaterialTheme.typography.titleLarge,
            )
            // The Button role tells accessibility services that this icon acts as a button.
            // Tapping it calls onClickRetry, which does nothing by default.
            Icon(
                Icons.Rounded.Refresh,
                contentDescription = "Reload",
                modifier =
                    Modifier
                        .size(SeldaroDesignSystem.spacing.avatarMedium)
                        .semantics { this.role = Role.Button }
                        .clickable(onClick = onClickRetry),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
