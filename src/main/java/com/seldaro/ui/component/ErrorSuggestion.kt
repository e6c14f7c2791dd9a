/*
 * Shows an error hint as one full-width row of muted body text, centred vertically.
 */
package com.seldaro.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun ErrorSuggestion(message: String) {
    // The row holds only the text, so the spacedBy gap matters only if more items are placed
    // beside it.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
