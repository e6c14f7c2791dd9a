package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.PolicyReplayResult
import com.seldaro.ai.commerce.formatMinor
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import androidx.compose.material3.Text

/**
 * Backward replay — runs the saved policy over the user's recent history so they can see what
 * it would have decided. Looks back at what already happened.
 */
@Composable
private fun BackwardReplaySection(service: CommerceAgentService) {
    var preview by remember { mutableStateOf<PolicyReplayResult?>(null) }
    // Tells "never pressed" apart from "pressed but no policy", since a null preview means both.
    var replayRequested by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            SectionLabel("Backward · your last agent actions")
            // Takes up the free width so the button sits at the row's end.
            Spacer(Modifier.weight(1f))
            SecondaryButton(
                text = "Replay",
                onClick = {
                    preview = service.previewPolicyOverRecentActivity()
                    replayRequested = true
                },
                size = AiButtonSize.Compact,
            )
        }
        Text(
            "Replays the saved policy over your most recent real agent actions and shows what it " +
                "WOULD have decided for each. Looks backward at what already happened.",
            style = AiTheme.type.caption, color = AiTheme.colors.textSecondary,
        )
        // Copied to a local val because a delegated state var cannot be smart-cast; the null and
        // rows checks below rely on this snapshot.
        val result = preview
        // Nothing shows until the first press; afterwards a null result means no saved policy
        // exists.
        if (replayRequested) {
            if (result == null) {
                HintText("No saved policy to preview yet — save a policy first.")
            } else if (result.rows.isEmpty()) {
                HintText(
                    "No recent activity to replay against. Once the agent records some actions, " +
                        "this will show how the policy would have judged them.",
                )
            } else {
                // A disabled policy still gets its totals and rows; the banner is only added above
                // them.
                if (result.policyDisabled) {
                    ErrorBanner(
                        "This policy is OFF, so the agent would do nothing — every action is blocked. " +
                            "Turn it on above to preview the limits.",
                        status = AiStatus.Warning,
                    )
                }
                // Totals come from the result itself, so they cover every row, not only the listed
                // ones.
                DecisionTotals(
                    auto = result.autoCount, needsApproval = result.needsApprovalCount,
                    blocked = result.blockedCount, autoMovedMinor = result.autoMovedMinor,
                    needsApprovalMinor = result.needsApprovalMinor,
                )
                Spacer(Modifier.height(AiSpacing.xs))
                // The count is the full row total, which can exceed the rows listed below.
                SectionLabel("Per-action verdict (${result.rows.size})")
                // Show at most the first 12 rows.
                result.rows.take(12).forEach { row ->
                    VerdictRow(
                        decision = row.decision,
                        title = "${actionTitle(row.action)} · ${formatMinor(row.amountMinor)}",
                        rationale = row.rationale,
                    )
                }
            }
        }
    }
}
