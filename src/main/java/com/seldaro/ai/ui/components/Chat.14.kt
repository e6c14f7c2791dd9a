package com.seldaro.ai.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.ToolCallStatus
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

/**
 * Result header and collapsible body for a tool call. The caller owns the expanded state and flips
 * it through onExpandToggle.
 */
@Composable
private fun ToolCallResultSection(
    result: String,
    status: ToolCallStatus,
    expanded: Boolean,
    onExpandToggle: () -> Unit,
    isStreaming: Boolean,
) {
    Column {
        // Clickable header that toggles the result body
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.seldaroPress(onClick = { onExpandToggle() })) {
            Icon(
                if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) "Collapse result" else "Expand result",
                modifier = Modifier.size(14.dp),
                tint = AiTheme.colors.textSecondary
            )
            Spacer(Modifier.width(AiSpacing.xs))
            Text(
                when {
                    // FAILED is checked first, so a failed call reads "Error" even if isStreaming
                    // is still true.
                    status == ToolCallStatus.FAILED -> "Error"
                    isStreaming -> "Streaming…"
                    else -> "Result"
                },
                color = AiTheme.colors.textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
            if (isStreaming) {
                Spacer(Modifier.width(6.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    strokeWidth = 1.5.dp
                )
            }
        }
        // The body leaves composition when collapsed, so its scroll position resets on the next
        // expand.
        if (expanded) {
            // Height is capped at 150dp, and only horizontal scrolling is added inside.
            Surface(
                shape = RoundedCornerShape(AiRadius.xs),
                color = AiTheme.colors.panelAlt,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 150.dp),
            ) {
                SelectionContainer {
                    // horizontalScroll gives the text unbounded width, so long lines stay
                    // unwrapped. Padding comes after the scroll, so it moves with the text. While
                    // streaming, the partial output is drawn at half alpha.
                    Text(
                        result,
                        modifier = Modifier
                            .horizontalScroll(rememberScrollState())
                            .padding(6.dp),
                        color = if (isStreaming) AiTheme.colors.textPrimary.copy(alpha = 0.5f) else AiTheme.colors.textPrimary,
                        style = AiTheme.type.codeSmall,
                    )
                }
            }
        }
    }
}
