package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ai.commerce.AgentActionRecord
import com.seldaro.ai.commerce.formatMinor
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// Draws one agent action as a card and shows its outcome as a status pill.
@Composable
private fun ActivityRow(record: AgentActionRecord, onRevert: () -> Unit) {
    PanelCard(padding = PaddingValues(AiSpacing.lg)) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // The title takes whatever width is left and truncates to one line, so the amount
                // and decision chip always stay fully visible.
                Text(
                    text = actionTitle(record.action),
                    style = AiTheme.type.bodyStrong,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = formatMinor(record.amountMinor),
                    style = AiTheme.type.numeric,
                    color = AiTheme.colors.textPrimary,
                )
                DecisionChip(record.decision)
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // A blank result or timestamp is left out entirely rather than drawn as empty
                // text.
                if (record.result.isNotBlank()) {
                    Text(record.result, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                }
                if (record.approvedByUserId != null) {
                    Text(
                        "· approved by ${record.approvedByUserId}",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textTertiary,
                    )
                }
                if (record.createdAt.isNotBlank()) {
                    Text("· ${record.createdAt}", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
                }
                // This flexible spacer pushes the revert button or its label to the right edge.
                Spacer(Modifier.weight(1f))
                // Revert is offered only for reversible actions. Otherwise a label explains why no
                // button is shown.
                if (record.reversible) {
                    GhostButton(
                        text = "Revert",
                        onClick = onRevert,
                        size = AiButtonSize.Compact,
                    )
                } else {
                    Text("Not reversible", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
                }
            }
        }
    }
}

@Composable
private fun DecisionChip(decision: String) {
    // Matching on the uppercased value makes the decision case-insensitive. Any other value is
    // shown lowercased with a neutral pill, and a blank one shows as "—" so the chip is never
    // empty.
    val (label, status) = when (decision.uppercase()) {
        "AUTO" -> "auto" to AiStatus.Info
        "APPROVED" -> "approved" to AiStatus.Success
        "BLOCKED" -> "blocked" to AiStatus.Warning
        "REJECTED" -> "rejected" to AiStatus.Danger
        else -> decision.lowercase().ifBlank { "—" } to AiStatus.Neutral
    }
    StatusPill(label = label, status = status)
}
