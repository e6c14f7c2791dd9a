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
import androidx.compose.material.icons.filled.SubdirectoryArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress
import androidx.compose.ui.text.font.FontWeight

/**
 * Tool result display. Collapsed by default.
 * Shows tool name as label above a compact result block.
 */
@Composable
private fun ToolResultBubble(
    message: AgentMessage,
    modifier: Modifier = Modifier,
) {
    // Plain remember, not rememberSaveable, so the expanded state starts collapsed again whenever
    // this bubble leaves composition or the configuration changes.
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = modifier.padding(start = AiSpacing.md),
    ) {
        // The whole header row is the tap target, not just the chevron.
        Row(
            modifier = Modifier
                .seldaroPress(
                    onClick = { expanded = !expanded },
                )
                .padding(vertical = AiSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) "Collapse tool result" else "Expand tool result",
                modifier = Modifier.size(16.dp),
                tint = AiTheme.colors.textSecondary,
            )
            Spacer(Modifier.width(AiSpacing.xs))
            Icon(
                imageVector = Icons.Default.SubdirectoryArrowRight,
                contentDescription = "Tool result",
                modifier = Modifier.size(12.dp),
                tint = AiTheme.colors.textSecondary,
            )
            Spacer(Modifier.width(AiSpacing.xs))
            // A null toolName falls back to "tool", so the header still reads "tool result".
            Text(
                text = message.toolName ?: "tool",
                color = AiTheme.colors.textSecondary,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(AiSpacing.xs))
            Text(
                text = "result",
                color = AiTheme.colors.textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The result text is only composed while expanded, so a long result costs nothing while
        // collapsed.
        if (expanded) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 200.dp),
                shape = RoundedCornerShape(AiRadius.sm),
                color = AiTheme.colors.panelAlt,
            ) {
                // Lets the user select and copy the raw result text.
                SelectionContainer {
                    Text(
                        text = message.content,
                        modifier = Modifier
                            .horizontalScroll(rememberScrollState())
                            .padding(AiSpacing.sm),
                        style = AiTheme.type.codeSmall,
                    )
                }
            }
        }
    }
}
