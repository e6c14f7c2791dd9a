package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** One potentially unused symbol: kind, name, and path with its line when known. */
@Composable
fun DeadCodeItem(item: DeadCodeResult) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(item.kind, color = AiPalette.symbolKind(item.kind), style = AiTheme.type.caption, modifier = Modifier.width(80.dp))
        Text(item.symbolName, color = AiTheme.colors.textPrimary, style = AiTheme.type.code, modifier = Modifier.weight(1f))
        Text(
            "${item.relativePath}${item.lineNumber?.let { ":$it" } ?: ""}",
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.codeSmall,
        )
    }
    HorizontalDivider(color = AiTheme.colors.borderSubtle)
}
