/*
 * Shows the signed-in user's mobile number in a rounded, button-styled profile row between a phone
 * icon and an arrow icon. The number comes from the view model's authUser state, so the row
 * recomposes whenever that state changes.
 */
package com.seldaro.ui.component.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleRight
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun MobileRow(viewModel: AuthViewModel) {
    // Observes authUser as Compose state, so a new value triggers recomposition with the updated
    // mobile.
    val state by viewModel.authUser.collectAsState()
    // Modifier order matters: the first padding makes a margin outside the coloured shape, clip
    // before clickable keeps the touch ripple inside the rounded corners, and the last padding
    // insets the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(SeldaroDesignSystem.spacing.avatarMedium)
            .padding(start = SeldaroDesignSystem.spacing.sm, end = SeldaroDesignSystem.spacing.sm)
            .background(
                MaterialTheme.colorScheme.surfaceContainerHigh,
                SeldaroDesignSystem.shapes.small
            )
            .clip(SeldaroDesignSystem.shapes.small)
            .semantics { role = Role.Button }
            .clickable { }
            .padding(SeldaroDesignSystem.spacing.xs),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every child has a weight, so the 0.28 total is split in proportion: the icon gets about
        // 18%, the text 71% and the arrow 11%.
        Icon(
            imageVector = Icons.Default.Phone,
            contentDescription = "Phone",
            modifier = Modifier
                .weight(0.05f),
            tint = MaterialTheme.colorScheme.primary
        )
        // With weight 0.2 the number takes most of the row.
        Text(text = state.mobile, modifier = Modifier.weight(0.2f))
        Icon(
            imageVector = Icons.Filled.ArrowCircleRight,
            contentDescription = "Edit mobile",
            modifier = Modifier.weight(0.03f),
            tint = MaterialTheme.colorScheme.primary
        )

    }
}
