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
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** One import of the selected file: its kind, the imported name and, when resolved, the file it points to. */
@Composable
fun ImportItem(imp: FileImport) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(imp.kind ?: "import", color = AiTheme.colors.textTertiary, style = AiTheme.type.caption, modifier = Modifier.width(80.dp))
        Text(imp.importedName, color = AiTheme.colors.textPrimary, style = AiTheme.type.code, modifier = Modifier.weight(1f))
        imp.importedPath?.let { Text(it, color = AiTheme.colors.textSecondary, style = AiTheme.type.codeSmall) }
    }
    HorizontalDivider(color = AiTheme.colors.borderSubtle)
}
