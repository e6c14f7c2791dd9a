package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.ui.theme.StatusTone

/**
 * Body of the approval prompt for a tool run. It keeps no state and reports the user's choice only
 * through onApprove or onDeny.
 */
@Composable
private fun ApprovalBannerContent(
    toolName: String,
    tone: StatusTone,
    parameters: Map<String, String>,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(AiSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the icon takes the tone colour; the texts keep theme colours.
            Icon(
                imageVector = Icons.Default.PanTool,
                contentDescription = "Approval required",
                tint = tone.fg,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(AiSpacing.sm))
            Text("Approval Required", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
        }
        Text(
            "$toolName wants to execute:",
            style = AiTheme.type.body,
            color = AiTheme.colors.textSecondary,
        )
        // Each entry is capped at three lines with an ellipsis, so one long value cannot stretch
        // the banner without limit.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Sorting by key lists parameters in the same order whatever the map's iteration
            // order. An empty map shows the heading and buttons with no rows.
            parameters.entries.sortedBy { it.key }.forEach { (k, v) ->
                Text(
                    text = "$k: $v",
                    style = AiTheme.type.codeSmall,
                    color = AiTheme.colors.textPrimary,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.md), verticalAlignment = Alignment.Top) {
            PrimaryButton("Approve", onClick = onApprove, size = AiButtonSize.Compact)
            DangerButton("Deny", onClick = onDeny, size = AiButtonSize.Compact)
        }
    }
}
