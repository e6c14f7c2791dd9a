/*
 * Draws a round back button: a fixed-size box that accessibility services announce as a button
 * labelled Back, holding a left-arrow icon tinted to contrast with the surface.
 */
package com.seldaro.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

import com.seldaro.ui.component.image.SeldaroIcon
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun DefaultBackArrow(onClick: (() -> Unit)? = null) {
    // Modifier order matters here: padding comes after size, so the start inset is taken out of
    // the fixed box and shrinks the circle; clip comes before clickable, so the press ripple stays
    // inside the circle.
    Box(
        modifier = Modifier
            .size(SeldaroDesignSystem.spacing.huge)
            .padding(start = SeldaroDesignSystem.spacing.sm)
            .clip(CircleShape)
            .semantics {
                contentDescription = "Back"
                // When onClick is null, the box still takes taps and is still announced as a
                // button, but a tap does nothing.
                role = Role.Button
            }
            .clickable { onClick?.invoke() },
        contentAlignment = Alignment.Center
    ) {
        SeldaroIcon(
            name = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/remote_icons%2Farrow_left.png?alt=media&token=YOUR_STORAGE_TOKEN",
            tintColor = MaterialTheme.colorScheme.onSurface
        )
    }
}
