package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** One symbol of the file outline: kind, signature (or name) and its line range. */
@Composable
fun SymbolOutlineItem(symbol: FileStructureEntry) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(symbol.kind, color = AiPalette.symbolKind(symbol.kind), style = AiTheme.type.caption, modifier = Modifier.width(80.dp))
        Text(
            symbol.signature ?: symbol.name,
            color = AiTheme.colors.textPrimary,
            style = AiTheme.type.code,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        symbol.lineNumber?.let { start ->
            Text(
                if (symbol.endLine != null && symbol.endLine != start) "L$start–${symbol.endLine}" else "L$start",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.codeSmall,
            )
        }
    }
}
