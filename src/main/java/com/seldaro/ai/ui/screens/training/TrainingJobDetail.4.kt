package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.screens.training.components.MetricChart
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.WizardFormat
import java.util.Locale

// Overview tab: metric chart, run facts and the attempt list.
@Composable
private fun OverviewTab(job: TrainingJobSummary, detail: TrainingJobDetail?, state: JobsUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // Training jobs always get the chart, even with no points yet; other kinds get it only
        // once the snapshot has points.
        if (job.kind == JobKind.TRAIN || !state.snapshot?.points.isNullOrEmpty()) {
            MetricChart(
                points = state.snapshot?.points.orEmpty(),
                baseline = job.baselineEvalLoss,
            )
        }

        PanelCard(Modifier.fillMaxWidth(), title = "Run") {
            KeyValueRow("Job", job.id, emphasized = true, monospace = true)
            KeyValueRow("Created", TrainingFormat.time(job.createdAt))
            KeyValueRow("Started", TrainingFormat.time(job.startedAt))
            KeyValueRow("Finished", TrainingFormat.time(job.finishedAt))
            if (job.startedAt != null && job.finishedAt != null) {
                // Timestamps are milliseconds, and integer division drops the remainder: 90_500 ms
                // shows as 90 seconds.
                val seconds = (job.finishedAt - job.startedAt) / 1000
                KeyValueRow("Duration", WizardFormat.duration(seconds))
            }
            KeyValueRow("Submitted by", job.submittedBy)
            job.phase?.let { KeyValueRow("Phase", it.replace('_', ' ')) }
            job.resumeFidelity?.let { KeyValueRow("Checkpoint fidelity", it.wire.replace('_', ' ')) }
        }

        // The panel is skipped when detail has not loaded or the job has no attempts.
        detail?.attempts?.takeIf { it.isNotEmpty() }?.let { attempts ->
            PanelCard(Modifier.fillMaxWidth(), title = "Attempts") {
                for (a in attempts) {
                    KeyValueRow(
                        "#${a.attempt}",
                        listOfNotNull(
                            TrainingFormat.time(a.startedAt),
                            a.endState,
                            a.resumeFidelity?.let { "resumed (${it.wire})" },
                            a.exitCode?.let { "exit $it" },
                        ).joinToString(" · "),
                    )
                }
            }
        }
    }
}

// Classifies a log line by keywords, case-insensitively.
fun logLevelOf(line: String): LogLevel {
    // Locale.ROOT keeps lowercasing the same under every default locale.
    val lower = line.lowercase(Locale.ROOT)
    // Error is tested first, so a line containing both keywords counts as ERROR.
    return when {
        "error" in lower || "traceback" in lower -> LogLevel.ERROR
        "warn" in lower -> LogLevel.WARNING
        else -> LogLevel.INFO
    }
}
