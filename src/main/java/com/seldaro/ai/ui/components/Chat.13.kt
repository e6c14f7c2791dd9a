package com.seldaro.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress
import java.util.Locale

@Composable
private fun ToolCallArguments(arguments: Map<String, String>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Sorting by key keeps rows in a stable order whatever the map's iteration order. Each
        // row's remembered expand state is positional, so it only stays with the same key while
        // the key set is unchanged.
        for ((key, value) in arguments.entries.sortedBy { it.key }) {
            ToolCallArgumentRow(key = key, value = value)
        }
    }
}

@Composable
private fun ToolCallArgumentRow(key: String, value: String) {
    // Plain remember, so the expanded state is lost when the row leaves composition or the
    // activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    // Values over 80 characters get a toggle. Exactly 80 characters shows in full with no toggle.
    val isLong = value.length > 80
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)
        ) {
            Text(
                text = "$key:",
                style = AiTheme.type.codeSmall,
                color = AiTheme.colors.textSecondary
            )
            if (expanded && isLong) {
                // fill = false lets the value wrap inside the space left after the key without
                // stretching the row.
                SelectionContainer(modifier = Modifier.weight(1f, fill = false)) {
                    Text(
                        text = value,
                        style = AiTheme.type.codeSmall
                    )
                }
            } else {
                // A 200-character value previews as its first 80 characters plus "...". maxLines =
                // 2 can trim the preview further on narrow widths.
                val preview = if (isLong) value.take(80) + "..." else value
                Text(
                    text = preview,
                    style = AiTheme.type.codeSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        if (isLong) {
            Text(
                text = if (expanded) "Show less" else "Show full",
                style = MaterialTheme.typography.labelSmall,
                color = AiTheme.colors.accent,
                modifier = Modifier
                    .seldaroPress { expanded = !expanded }
                    .padding(start = AiSpacing.xs, top = 2.dp, bottom = 2.dp)
            )
        }
    }
}

@Composable
private fun ToolResultBubble(message: UiMessage) {
    val output = message.toolOutput.orEmpty()
    // Keyed on message.content, not toolOutput. The state survives recreation and resets only when
    // the content changes.
    var expanded by rememberSaveable(message.content) { mutableStateOf(false) }
    // Output over 160 characters starts collapsed to 160 characters plus "...".
    val isLong = output.length > 160
    val showCollapsed = isLong && !expanded
    val displayedOutput = if (showCollapsed) output.take(160) + "..." else output
    val toolName = message.toolName ?: "tool"
    val statusTokens = AiTheme.colors
    // Any status other than "failed", including null, is shown as success.
    val statusIcon = if (message.toolStatus == "failed") "!" else "✓"
    val statusColor = if (message.toolStatus == "failed") statusTokens.error else statusTokens.success
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = AiSpacing.xs,
                top = AiSpacing.servicePadding,
                end = AiSpacing.bubbleIndent,
                bottom = AiSpacing.servicePadding
            ),
        shape = RoundedCornerShape(AiSpacing.cardRadius),
        colors = CardDefaults.cardColors(containerColor = statusTokens.assistantBubble),
        border = BorderStroke(width = AiSpacing.borderThin, color = statusColor.copy(alpha = 0.28f))
    ) {
        Column(
            modifier = Modifier.padding(AiSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "$statusIcon $toolName",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                    color = statusColor
                )
                message.toolDurationMs?.let { duration ->
                    Text(
                        text = formatToolDuration(duration),
                        style = MaterialTheme.typography.labelSmall,
                        color = statusTokens.textMuted
                    )
                }
            }
            SelectionContainer {
                Text(
                    text = displayedOutput,
                    style = if (message.toolStatus == "failed") AiTheme.type.codeSmall else AiTheme.type.body,
                    color = if (message.toolStatus == "failed") statusTokens.error else statusTokens.textPrimary
                )
            }
            if (isLong) {
                Text(
                    text = if (showCollapsed) "Show full" else "Show less",
                    style = MaterialTheme.typography.labelSmall,
                    color = statusTokens.accent,
                    modifier = Modifier.seldaroPress { expanded = !expanded }
                )
            }
        }
    }
}

private fun formatToolDuration(durationMs: Long): String {
    return when {
        // Negative durations also land here, for example "-5ms".
        durationMs < 1_000 -> "${durationMs}ms"
        // Locale.US forces a dot decimal separator, so 1500 gives "1.5s".
        durationMs < 10_000 -> String.format(Locale.US, "%.1fs", durationMs / 1_000.0)
        else -> "${durationMs / 1_000}s"
    }
}
