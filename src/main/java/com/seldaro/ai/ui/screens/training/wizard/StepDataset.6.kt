package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** Dataset check report: status pills, metrics, token histogram and the first issues. */
@Composable
private fun DatasetReportView(report: DatasetReport, onCopy: (DatasetReport) -> Unit) {
    PanelCard {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusPill(
                    if (report.ok) "usable" else "has errors",
                    status = if (report.ok) AiStatus.Success else AiStatus.Danger,
                )
                report.format?.let { StatusPill(it, status = AiStatus.Neutral) }
                // A null value shows no pill at all, rather than "no chat template".
                report.templatePresent?.let { present ->
                    StatusPill(
                        if (present) "chat template present" else "no chat template",
                        status = if (present) AiStatus.Success else AiStatus.Warning,
                    )
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // Optional metrics below are left out when null instead of showing zero.
                MetricStat("Rows", report.rows.toString())
                MetricStat("Valid", report.rowsValid.toString())
                report.duplicates?.let { MetricStat("Duplicates", it.toString()) }
                // The label falls back to "max" when maxSeqLen is null, giving "Over 2048 tokens"
                // or "Over max tokens".
                report.overMaxSeqLen?.let { MetricStat("Over ${report.maxSeqLen ?: "max"} tokens", it.toString()) }
                report.leakage?.let { MetricStat("Train/eval overlap", it.toString()) }
                report.tokens?.p95?.let { MetricStat("Tokens p95", it.toString()) }
            }
            // Token-length histogram against the sequence-length bound.
            report.tokens?.histogram?.takeIf { it.isNotEmpty() }?.let { histogram ->
                TokenHistogram(histogram, report.maxSeqLen)
            }
            if (report.issues.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A trailing "+" marks a cut-off list, for example "Issues (200+)".
                    SectionLabel(
                        "Issues (${report.issues.size}${if (report.issuesTruncated) "+" else ""})",
                        modifier = Modifier.weight(1f),
                    )
                    // The click lambda is remembered against both onCopy and report, so its
                    // identity stays the same across recompositions and a new one is made only
                    // when either changes.
                    GhostButton("Copy all", onClick = remember(onCopy, report) { { onCopy(report) } }, size = AiButtonSize.Compact, leadingIcon = Icons.Default.ContentCopy)
                }
                // At most 50 issues are drawn, while the header above still counts every entry in
                // report.issues.
                report.issues.take(50).forEach { issue ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Issues without a line number show a dash. The fixed 72dp width keeps the
                        // messages lined up.
                        Text(
                            issue.line?.let { "line $it" } ?: "—",
                            color = AiTheme.colors.textTertiary,
                            style = AiTheme.type.codeSmall,
                            modifier = Modifier.width(72.dp),
                        )
                        // Only the exact strings "error" and "warning" get colour. Any other
                        // severity uses the secondary text colour.
                        Text(
                            "${issue.message} (${issue.code})",
                            style = AiTheme.type.caption,
                            color = when (issue.severity) {
                                "error" -> AiTheme.colors.danger.fg
                                "warning" -> AiTheme.colors.warning.fg
                                else -> AiTheme.colors.textSecondary
                            },
                        )
                    }
                }
                // issuesTruncated means the report itself stopped collecting issues. That is
                // separate from the 50-row display cap, so the count shown here can be higher than
                // the rows drawn.
                if (report.issuesTruncated) Caption("Only the first ${report.issues.size} issues are reported.")
            }
        }
    }
}
