/*
 * Draws a full-width, rounded, tappable row showing the signed-in user's name between a person
 * icon and an arrow icon, taking the name from the view model's auth user flow.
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
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun ProfileRow(viewModel: AuthViewModel) {
    // Collecting the StateFlow ties the row to it, so each new auth user recomposes the row with
    // its name.
    val state = viewModel.authUser.collectAsState()


    // Order matters: the sm padding before background insets the fill from the row's edges, clip
    // after background keeps the click ripple inside the small shape, and the last xs padding
    // insets the children.
    Row(
        modifier =
            Modifier.fillMaxWidth().height(SeldaroDesignSystem.spacing.avatarMedium).padding(
                start = SeldaroDesignSystem.spacing.sm,
                end = SeldaroDesignSystem.spacing.sm
            ).background(
                MaterialTheme.colorScheme.surfaceContainerHigh,
                SeldaroDesignSystem.shapes.small
            ).clip(SeldaroDesignSystem.shapes.small).semantics{
                role = Role.Button
            }.clickable { }.padding(SeldaroDesignSystem.spacing.xs),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every child is weighted, 0.05 : 0.2 : 0.03 of 0.28 in total, so the icon gets about 18%,
        // the name about 71% and the arrow about 11%, leaving SpaceBetween no gap.
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = "Profile",
            modifier = Modifier.weight(0.05f),
            tint = MaterialTheme.colorScheme.primary
        )
        Text(
            state.value.name,
            modifier = Modifier.weight(0.2f)
        )
        Icon(
            imageVector = Icons.Filled.ArrowCircleRight,
            contentDescription = "Edit profile",
            modifier = Modifier.weight(0.03f),
            tint = MaterialTheme.colorScheme.primary
        )

    }
}
