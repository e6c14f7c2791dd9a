package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ai.commerce.ReplayDecision
import com.seldaro.ai.commerce.formatMinor
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// ── Private helpers ──────────────────────────────────────────────────────────

@Composable
private fun DecisionTotals(
    autoCount: Int,
    needsApprovalCount: Int,
    blockedCount: Int,
    autoMovedMinor: Long,
    needsApprovalMinor: Long,
) {
    // This row and both KeyValueRows go straight into the caller's layout, so the caller's
    // container decides how they stack.
    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl)) {
        MetricStat(label = "Auto", value = "$autoCount")
        MetricStat(label = "Would ask you", value = "$needsApprovalCount")
        MetricStat(label = "Blocked", value = "$blockedCount")
    }
    // Only auto and approval amounts get a row; blocked decisions show a count but no amount.
    KeyValueRow(
        label = "Agent would move automatically",
        value = formatMinor(autoMovedMinor),
        divider = true,
    )
    KeyValueRow(
        label = "Would wait for your tap",
        value = formatMinor(needsApprovalMinor),
        divider = true,
    )
}

@Composable
private fun VerdictRow(decision: ReplayDecision, title: String, rationale: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        ReplayDecisionChip(decision)
        // weight(1f) gives the text column only the width left after the chip, so long titles are
        // cut with an ellipsis instead of pushing the chip aside.
        Column(modifier = Modifier.weight(1f)) {
            // Capping title and rationale at one line each keeps every verdict row the same
            // height.
            Text(
                title,
                style = AiTheme.type.body,
                color = AiTheme.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                rationale,
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun HintText(text: String) {
    Text(text, style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
}

@Composable
private fun ReplayDecisionChip(decision: ReplayDecision) {
    // There is no else branch, so this when expression must cover every ReplayDecision; adding a
    // value stops compilation here until it gets a label and status.
    val (label, status) = when (decision) {
        ReplayDecision.Auto -> "auto" to AiStatus.Info
        ReplayDecision.NeedsApproval -> "asks you" to AiStatus.Warning
        ReplayDecision.Blocked -> "blocked" to AiStatus.Danger
    }
    StatusPill(label = label, status = status)
}
