/*
 * Renders a labelled checkbox as one full-width row of fixed height, where a tap anywhere in the
 * row asks for the opposite of the current state through onStateChange. The caller owns the
 * checked value and must pass the new one back as state before the box changes.
 */
package com.seldaro.ui.component.input

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun CheckBoxInput(
    label: String,
    state: Boolean,
    enabled: Boolean = true,
    onStateChange: (Boolean) -> Unit
) {

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(SeldaroDesignSystem.spacing.huge)
            .clickable(role = Role.Checkbox) {
                // When disabled, the row still takes clicks but ignores them, so onStateChange is
                // never called. With state true, a click passes false.
                if (enabled) onStateChange(!state)
            }
            .padding(SeldaroDesignSystem.spacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The whole row handles clicks, so the checkbox itself has no handler.
        Checkbox(
            checked = state,
            onCheckedChange = null,
            enabled = enabled
        )

        Spacer(Modifier.width(SeldaroDesignSystem.spacing.sm))

        Text(label)
    }
}
