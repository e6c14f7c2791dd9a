/*
 * Draws one importing file's path in code style across the full width, followed by a subtle
 * divider.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** One file that imports the selected file, shown by its path. */
@Composable
fun ImportedByItem(path: String) {
    Text(
        path,
        color = AiTheme.colors.textPrimary,
        style = AiTheme.type.code,
        modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.xs),
    )
    // Every entry ends with a divider, the last one included.
    HorizontalDivider(color = AiTheme.colors.borderSubtle)
}
