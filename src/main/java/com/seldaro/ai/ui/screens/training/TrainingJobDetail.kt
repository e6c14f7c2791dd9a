package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.components.CompareRequestDialog
import com.seldaro.ai.ui.screens.training.components.PhaseTimeline
import com.seldaro.ai.ui.screens.training.components.SampleCompare
import com.seldaro.ai.ui.screens.training.components.SampleRows
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.JobActions
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.ParkedReasons
import com.seldaro.ai.viewmodel.TrainingJobsViewModel
import java.util.Locale
import kotlinx.serialization.json.JsonObject

@Composable
fun TrainingJobDetail(
    state: JobsUiState,
    vm: TrainingJobsViewModel,
    env: TrainingEnvironment,
    onBack: () -> Unit,
    onChatWith: (String) -> Unit,
    /** Clone the job from this spec. */
    onDuplicate: (JsonObject) -> Unit,
    /** Retrain from this job's detail. */
    onRetrain: (TrainingJobDetail, String?) -> Unit,
    modifier: Modifier = Modifier,
    /** Open the cancel dialog the moment the screen appears. */
    showCancelInitially: Boolean = false,
) {
    val summary = state.selectedSummary
    // Keyed on the selected job id, so switching jobs resets the cancel dialog to
    // showCancelInitially instead of carrying an open dialog over to another job.
    var cancelling by remember(state.selectedJobId) { mutableStateOf(showCancelInitially) }
    // Survives recreation but resets to Overview whenever a different job is selected. comparePick
    // below has no key, so it is not reset this way.
    var tab by rememberSaveable(state.selectedJobId) { mutableStateOf(JobTab.OVERVIEW) }
    var comparePick by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl)
            .testTag("ai.training.job"),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        // Without a summary, show the load error with a retry that reopens the selected job,
        // otherwise a spinner.
        if (summary == null) {
            state.detailError?.let { FailureBanner(it, onRetry = { state.selectedJobId?.let(vm::openJob) }) }
                ?: LoadingState(label = "Loading the job…")
            GhostButton("Back to runs", onBack, leading = Icons.AutoMirrored.Filled.ArrowBack)
            return@Column
        }

        // Detail may still belong to the previously opened job while the new one loads. It is only
        // used once its id matches the summary, and stays null until then.
        val detail = state.detail?.takeIf { it.summary.id == summary.id }
        PageHeader(
            title = summary.name.ifBlank { summary.id },
            subtitle = subtitle(summary, detail, env.label(state.host)),
            trailing = {
                JobStatePill(summary, Modifier.testTag("ai.training.job.state"))
            },
            leading = {
                GhostButton(
                    "Runs", onBack,
                    Modifier.testTag("ai.training.job.back"),
                    leading = Icons.AutoMirrored.Filled.ArrowBack,
                )
            },
        )

        // Identity chips — one truth, from the recorded env + the run summary.
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            StatusPill(JobStats.backendChip(summary, state.facts.device), AiStatus.Neutral)
            StatusPill(JobStateLabels.kind(summary.kind), AiStatus.Neutral)
            // Only retries get an attempt chip. A first attempt shows none.
            if (summary.attempt > 1) StatusPill("attempt ${summary.attempt}", AiStatus.Neutral)
            StatusPill(
                if (state.following) "live" else "settled",
                if (state.following) AiStatus.Info else AiStatus.Neutral,
                Modifier.testTag("ai.training.job.following"),
                pulsing = state.following,
            )
        }

        JobFactsLine(state)

        if (summary.state == JobState.INTERRUPTED) {
            val reason = ParkedReasons.describe(summary.parkedReason) +
                " Resume it with the Resume button or `seldaro train run --resume <job>`."
            // Retry resumes the job and is offered only when JobActions allows it. A settled
            // parked job is a warning, and one still settling is info.
            ErrorBanner(
                message = reason,
                modifier = Modifier.testTag("ai.training.job.parked"),
                onRetry = if (JobActions.canResume(summary)) ({ vm.resume() }) else null,
                severity = if (summary.settled) AiStatus.Warning else AiStatus.Info,
            )
        }
        // A recorded failure is shown only for FAILED or INTERRUPTED. In the interrupted case it
        // appears alongside the parked banner.
        summary.failure?.takeIf {
            summary.state == JobState.FAILED || summary.state == JobState.INTERRUPTED
        }?.let {
            FailureBanner(it, Modifier.testTag("ai.training.job.error"))
        }
        state.actionError?.let { FailureBanner(it, onDismiss = vm::dismissNotice) }
        state.notice?.let { ErrorBanner(it, severity = AiStatus.Success, onDismiss = vm::dismissNotice) }

        JobActionsRow(summary, detail, state, vm,
            onCancel = { cancelling = true }, onRetrain = onRetrain, onDuplicate = onDuplicate)

        // ── Stats ──────────────────────────────────────────────────────────
        val firstTrain = state.snapshot?.points?.firstOrNull { it.kind == "train" }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            MetricStat("Step", JobStats.step(summary))
            // The first train point's loss is the baseline for the train-loss delta. It is null
            // when the snapshot has no train points.
            val (trainValue, trainDelta) = JobStats.trainLoss(summary, firstTrain?.loss)
            MetricStat("Train loss", trainValue, delta = trainDelta, deltaStatus = deltaStatus(trainDelta))
            val (evalValue, evalDelta) = JobStats.evalLoss(summary)
            MetricStat("Eval loss", evalValue, delta = evalDelta, deltaStatus = deltaStatus(evalDelta))
            // Takes the latest point that reported throughput, truncated to whole tokens per
            // second.
            MetricStat("Tokens / s", state.snapshot?.points?.lastOrNull { it.tokPerSec != null }
                ?.tokPerSec?.toLong()?.toString() ?: "—")
            MetricStat("ETA", JobStats.eta(summary))
            MetricStat("Peak memory", state.facts.peakMemBytes?.let(TrainingFormat::bytes) ?: "—")
        }
        // Shows determinate progress when a fraction is known, and an indeterminate bar only while
        // the job is unsettled. The trailing Unit lets the if form the elvis branch.
        JobStats.progress(summary)?.let {
            LinearProgressIndicator(
                progress = { it },
                modifier = Modifier.fillMaxWidth(),
                color = AiTheme.colors.accent,
                trackColor = AiTheme.colors.borderSubtle,
            )
        } ?: if (!summary.settled) LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = AiTheme.colors.accent,
            trackColor = AiTheme.colors.borderSubtle,
        ) else Unit
        PhaseTimeline(summary.kind, summary.state, summary.phase)

        // ── Tabs ────────────────────────────────────────────────────────────
        PrimaryTabRow(selectedTabIndex = tab.ordinal) {
            JobTab.entries.forEach { item ->
                Tab(
                    selected = tab == item,
                    onClick = { tab = item },
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .testTag("ai.training.job.tab.${item.name.lowercase(Locale.ROOT)}"),
                    text = { Text(item.label) },
                )
            }
        }

        when (tab) {
            JobTab.OVERVIEW -> OverviewTab(summary, detail, state)
            JobTab.LOGS -> LogsTab(summary, state, env)
            JobTab.SAMPLES -> {
                // Compare jobs show their compare samples. Train jobs build rows from the spec,
                // which is null until detail loads, plus snapshot samples.
                val rows = if (SampleRows.isCompare(summary)) {
                    SampleRows.forCompareJob(state.compareSamples)
                } else {
                    SampleRows.forTrainJob(summary, detail?.spec, state.snapshot?.samples.orEmpty())
                }
                SampleCompare(rows, summary.id, vm::rate)
            }
            JobTab.ARTIFACTS -> ArtifactsTab(detail, state, env, onChatWith, { comparePick = it })
            JobTab.SPEC -> SpecTab(summary, detail, onDuplicate, onRetrain)
        }
    }

    // The early return only leaves the Column, so this still runs. With showCancelInitially set,
    // the dialog waits until a summary exists.
    if (cancelling && summary != null) {
        CancelDialog(
            onDismiss = { cancelling = false },
            onConfirm = { cancelling = false; vm.cancel(it) },
        )
    }
    comparePick?.let { baseline ->
        CompareRequestDialog(
            currentJobId = baseline,
            destination = null,
            busy = state.busy == "compare",
            onDismiss = { comparePick = null },
            onSubmit = { request -> comparePick = null; vm.compare(request) },
        )
    }
}
