/*
 * Renders the detail screen for one training job from a JobsUiState snapshot and sends every user
 * action to the TrainingJobsViewModel or to the caller's callbacks. TrainingJobDetail draws the
 * header, banners, action buttons, stats and a tab row, then hands off to one tab composable per
 * JobTab. Dialogs for cancel, delete and compare are driven by local Compose state: a button only
 * sets a flag, and confirming the dialog makes the view-model call. Summary and detail are read
 * separately from the state, and a detail is used only when its summary id matches the selected
 * summary. A small set of pure helpers builds the subtitle, maps loss deltas to statuses,
 * classifies log lines and builds chat ids.
 */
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.viewmodel.WizardFormat
import kotlinx.serialization.json.JsonPrimitive
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.screens.training.components.MetricChart
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.FilterChip
import androidx.compose.ui.platform.LocalUriHandler
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.CodeBlock
import com.seldaro.ai.viewmodel.TrainingHost
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.seldaro.ai.training.JobArtifact
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.CompareArrows
import com.seldaro.ai.training.spec.Jcs
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.training.StopMode
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.ui.semantics.Role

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
    // Keyed by the selected job id, so switching to another job resets the flag to
    // showCancelInitially instead of carrying an open dialog across jobs.
    var cancelling by remember(state.selectedJobId) { mutableStateOf(showCancelInitially) }
    // Saveable and keyed by job id: the chosen tab survives recreation, but opening a different
    // job starts again on OVERVIEW.
    var tab by rememberSaveable(state.selectedJobId) { mutableStateOf(JobTab.OVERVIEW) }
    // Holds the registered model id picked for comparison; a non-null value opens
    // CompareRequestDialog below, and closing or starting clears it.
    var comparePick by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl)
            .testTag("ai.training.job"),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        // Without a summary there is nothing to lay out, so only the error or loading state and a
        // back button are drawn, and the early return skips the rest of the column.
        if (summary == null) {
            // FailureBanner returns Unit, so the let result is non-null and the elvis falls
            // through to LoadingState only when detailError is null; retry reopens the selected
            // job when an id exists.
            state.detailError?.let { FailureBanner(it, onRetry = { state.selectedJobId?.let(vm::openJob) }) }
                ?: LoadingState(label = "Loading the job…")
            GhostButton("Back to runs", onBack, icon = Icons.AutoMirrored.Filled.ArrowBack)
            return@Column
        }

        // A detail still holding a previously opened job would have a different summary id and is
        // treated as not loaded, so its spec, artifacts and attempts never appear under this job's
        // header.
        val detail = state.detail?.takeIf { it.summary.id == summary.id }
        Row(verticalAlignment = Alignment.CenterVertically) {
            GhostButton(
                "Runs", onBack,
                Modifier.testTag("ai.training.job.back"),
                icon = Icons.AutoMirrored.Filled.ArrowBack,
            )
            // A blank name falls back to the job id, so the title is never empty.
            PageHeader(
                title = summary.name.ifBlank { summary.id },
                modifier = Modifier.weight(1f),
                subtitle = subtitle(summary, detail, env.label(state.host)),
                actions = {
                    JobStatePill(summary, Modifier.testTag("ai.training.job.state"))
                },
            )
        }

        // Identity chips — one truth, from the recorded env + the run summary.
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // The backend chip is built from the summary together with the device recorded in
            // state.facts.
            StatusPill(JobStats.backendChip(summary, state.facts.device), AiStatus.Neutral)
            StatusPill(JobStateLabels.kind(summary.kind), AiStatus.Neutral)
            // The attempt pill appears only from the second attempt onward, so a first run shows
            // no attempt count.
            if (summary.attempt > 1) StatusPill("attempt ${summary.attempt}", AiStatus.Neutral)
            // The "live" pill pulses while the state is following updates; otherwise it reads
            // "settled" in a neutral tone.
            StatusPill(
                if (state.following) "live" else "settled",
                if (state.following) AiStatus.Info else AiStatus.Neutral,
                Modifier.testTag("ai.training.job.following"),
                pulse = state.following,
            )
        }

        JobFactsLine(state)

        // An interrupted job gets a parked-reason banner whose retry action resumes the job,
        // offered only when JobActions.canResume allows it; the tone is Warning once the summary
        // is settled and Info before.
        if (summary.state == JobState.INTERRUPTED) {
            val reason = ParkedReasons.describe(summary.parkedReason) +
                " Resume it with the Resume button or `seldaro train run --resume <job>`."
            ErrorBanner(
                message = reason,
                modifier = Modifier.testTag("ai.training.job.parked"),
                onRetry = if (JobActions.canResume(summary)) ({ vm.resume() }) else null,
                status = if (summary.settled) AiStatus.Warning else AiStatus.Info,
            )
        }
        // The failure text is shown only for FAILED or INTERRUPTED jobs, so an interrupted job can
        // show both the parked banner above and this failure banner.
        summary.failure?.takeIf {
            summary.state == JobState.FAILED || summary.state == JobState.INTERRUPTED
        }?.let {
            FailureBanner(it, Modifier.testTag("ai.training.job.error"))
        }
        // Action errors and notices both close through vm.dismissNotice; a notice is drawn as a
        // success banner.
        state.actionError?.let { FailureBanner(it, onDismiss = vm::dismissNotice) }
        state.notice?.let { ErrorBanner(it, status = AiStatus.Success, onDismiss = vm::dismissNotice) }

        // Cancel only raises the local cancelling flag; the stop itself happens when CancelDialog
        // is confirmed.
        JobActionsRow(summary, detail, state.busy, vm,
            onCancel = { cancelling = true }, onRetrain = onRetrain, onDuplicate = onDuplicate)

        // ── Stats ──────────────────────────────────────────────────────────
        val firstTrain = state.snapshot?.points?.firstOrNull { it.kind == "train" }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            MetricStat("Step", JobStats.step(summary))
            // The loss of the earliest snapshot point of kind "train", or null, is passed with the
            // summary, and the returned delta string also picks the delta colour through
            // deltaStatus.
            val (trainValue, trainDelta) = JobStats.trainLoss(summary, firstTrain?.loss)
            MetricStat("Train loss", trainValue, delta = trainDelta, deltaStatus = deltaStatus(trainDelta))
            val (evalValue, evalDelta) = JobStats.evalLoss(summary)
            MetricStat("Eval loss", evalValue, delta = evalDelta, deltaStatus = deltaStatus(evalDelta))
            // Uses the latest point that carries a throughput and truncates it toward zero, so
            // 1234.9 shows as "1234"; "—" when no point has one.
            MetricStat("Tokens / s", state.snapshot?.points?.lastOrNull { it.tokPerSec != null }
                ?.tokPerSec?.toLong()?.toString() ?: "—")
            MetricStat("ETA", JobStats.eta(summary))
            MetricStat("Peak memory", state.facts.peakMemBytes?.let(TrainingFormat::bytes) ?: "—")
        }
        // A known progress fraction gives a determinate bar; with no fraction an unfinished job
        // gets an indeterminate bar, and a settled one gets none (the else Unit keeps the if
        // usable as the elvis value).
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
            // The selected index is tab.ordinal, so the tabs must be drawn in JobTab.entries
            // order; the test tag lower-cases the enum name with Locale.ROOT, e.g. LOGS gives
            // "ai.training.job.tab.logs" whatever the device locale.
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
                // Compare jobs take their rows from state.compareSamples, while training jobs
                // build rows from the summary, the spec when loaded, and the snapshot samples (an
                // empty list without a snapshot); ratings go to vm.rate.
                val rows = if (SampleRows.isCompare(summary)) {
                    SampleRows.forCompareJob(state.compareSamples)
                } else {
                    SampleRows.forTrainJob(summary, detail?.spec, state.snapshot?.samples.orEmpty())
                }
                SampleCompare(rows, summary.id, vm::rate)
            }
            // The compare callback only stores the picked model id in comparePick, which makes the
            // dialog after the column appear.
            JobTab.ARTIFACTS -> ArtifactsTab(detail, state, env, onChatWith, { comparePick = it })
            JobTab.SPEC -> SpecTab(summary, detail, onDuplicate, onRetrain)
        }
    }

    // Drawn outside the scrolling column; the summary check keeps the dialog away while the job is
    // still loading, even if showCancelInitially set the flag.
    if (cancelling && summary != null) {
        CancelDialog(
            onDismiss = { cancelling = false },
            onConfirm = { cancelling = false; vm.cancel(it) },
        )
    }
    // The dialog shows a busy state while state.busy is "compare"; starting clears the pick before
    // calling vm.compare, so the dialog closes at once.
    comparePick?.let { baseline ->
        CompareRequestDialog(
            modelId = baseline,
            suggestedCompareTo = null,
            busy = state.busy == "compare",
            onDismiss = { comparePick = null },
            onStart = { request -> comparePick = null; vm.compare(request) },
        )
    }
}

/**
 * Only a delta that begins with the Unicode minus sign U+2212 counts as improvement: "−0.12" gives
 * Success, "+0.05" gives Warning, and no delta stays Neutral.
 */
private fun deltaStatus(delta: String?): AiStatus = when {
    delta == null -> AiStatus.Neutral
    delta.startsWith("\u2212") -> AiStatus.Success // a decrease is an improvement
    else -> AiStatus.Warning
}

/** `base · OBJ ADAPTER · host` — the header subtitle; parts that are unknown are left out. */
private fun subtitle(summary: TrainingJobSummary, detail: TrainingJobDetail?, host: String?): String {
    // Returns the primitive's content for key, or null when the receiver is null, the key is
    // missing or the value is an object or array.
    fun JsonObject?.str(key: String): String? = (this?.get(key) as? JsonPrimitive)?.content

    // Without a loaded detail every spec-derived part is null, so the subtitle falls back to the
    // host label alone.
    val spec = detail?.spec
    val base = spec?.get("base_model") as? JsonObject
    val method = spec?.get("method") as? JsonObject
    // Prefers repo, then id, then only the last path segment, so a base of {"path":
    // "/models/base/7b"} shows as "7b".
    val baseStr = base.str("repo") ?: base.str("id") ?: base.str("path")?.substringAfterLast('/')
    val objective = method.str("objective")?.uppercase()
    val adapter = method.str("adapter")?.uppercase()
    // Joins objective and adapter upper-cased, e.g. "sft" and "lora" give "SFT LORA"; an empty
    // result becomes null so listOfNotNull drops it.
    val methodStr =
        listOfNotNull(objective, adapter).joinToString(" ").ifEmpty { null }
    // Example: repo "org/m", that method and host "laptop" give "org/m · SFT LORA · laptop"; with
    // every part missing the result is an empty string.
    return listOfNotNull(baseStr, methodStr, host).joinToString(" \u00b7 ")
}

@Composable
private fun JobFactsLine(state: JobsUiState) {
    // Builds one caption of host-side facts, each added only when it carries information.
    val facts = state.facts
    val parts = buildList {
        facts.sleepInhibit?.let { add("keeping the host awake via $it") }
        // Any positive wait passes the check, and the value is truncated to whole seconds before
        // formatting, so 0.4 s is formatted from 0.
        facts.gpuLeaseWaitedSeconds?.takeIf { it > 0.0 }
            ?.let { add("waited ${WizardFormat.duration(it.toLong())} for the GPU") }
        // The per-user note is added only when the lease scope is exactly "user".
        if (facts.gpuLeaseScope == "user") add("GPU lease is per-user only")
        if (facts.suspendedSeconds > 0.0)
            add("host slept ${WizardFormat.duration(facts.suspendedSeconds.toLong())}")
    }
    // With no facts to report no caption is drawn at all, rather than an empty one.
    if (parts.isNotEmpty()) {
        Caption(parts.joinToString(" \u00b7 "), modifier = Modifier.testTag("ai.training.job.facts"))
    }
    // Only the three most recent warnings are shown.
    facts.warnings.takeLast(3).forEach { warning ->
        Caption(
            listOfNotNull(warning.message ?: warning.code, warning.hint).joinToString(" \u2014 "),
            tone = AiStatus.Warning,
        )
    }
}

/* -------------------------------------------------------------------------- */
/*  Actions                                                                   */
/* -------------------------------------------------------------------------- */

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun JobActionsRow(
    summary: TrainingJobSummary,
    detail: TrainingJobDetail?,
    pendingAction: String?,
    model: TrainingJobsViewModel,
    onRetrain: (TrainingJobDetail, String?) -> Unit,
    onDuplicate: (JsonObject) -> Unit,
    onCancel: () -> Unit,
) {
    // Local to this row, so the delete confirmation is forgotten when the row leaves composition.
    var deleteConfirm by remember { mutableStateOf(false) }
    // Any non-null pendingAction disables every action button below except Retrain and Duplicate,
    // while only the button whose key matches it ("cancel", "resume", "retry_export",
    // "retry_registration", "delete") shows a spinner.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Cancel only calls onCancel, which opens the stop dialog in the parent; the stop mode is
        // chosen there.
        if (JobActions.canCancel(summary)) {
            DangerButton(
                "Cancel…", onCancel,
                modifier = Modifier.testTag("ai.training.job.cancel"),
                enabled = pendingAction == null, loading = pendingAction == "cancel",
                icon = Icons.Default.Stop,
            )
        }
        // The primary label comes from JobActions.resumeLabel, so the same button can carry
        // different wording per job.
        if (JobActions.canResume(summary)) {
            PrimaryButton(
                JobActions.resumeLabel(summary),
                { model.resume() },
                modifier = Modifier.testTag("ai.training.job.resume"),
                enabled = pendingAction == null, loading = pendingAction == "resume",
                icon = Icons.Default.PlayArrow,
            )
            // A second resume is offered only when smallerBatchResume returns overrides, and its
            // label shows them as batch × accumulation, e.g. "batch 4 × 8"; it shows no loading
            // state of its own.
            JobActions.smallerBatchResume(summary, detail?.resolved)?.let { overrides ->
                SecondaryButton(
                    "Resume (warm start, batch ${overrides.perDeviceBatchSize} " +
                        "× ${overrides.gradientAccumulationSteps})",
                    { model.resume(overrides) },
                    modifier = Modifier.testTag("ai.training.job.resumeSmaller"),
                    enabled = pendingAction == null,
                )
            }
        }
        // Retry export and retry registration call the view-model directly, without a confirmation
        // step.
        if (JobActions.canRetryExport(summary)) {
            SecondaryButton(
                "Retry export", model::retryExport,
                modifier = Modifier.testTag("ai.training.job.retryExport"),
                enabled = pendingAction == null, loading = pendingAction == "retry_export",
                icon = Icons.Default.Refresh,
            )
        }
        if (JobActions.canRetryRegistration(summary)) {
            SecondaryButton(
                "Retry registration", model::retryRegistration,
                modifier = Modifier.testTag("ai.training.job.retryRegistration"),
                enabled = pendingAction == null, loading = pendingAction == "retry_registration",
                icon = Icons.Default.Refresh,
            )
        }
        // Both buttons need a TRAIN job with a loaded spec; the non-null check also lets
        // detail.spec be used without a null check below. Retrain is enabled only for SUCCEEDED
        // jobs, while Duplicate stays enabled whatever the state or pending action.
        if (summary.kind == JobKind.TRAIN && detail?.spec != null) {
            GhostButton(
                "Retrain from this…",
                { onRetrain(detail, SampleRows.chatModelOf(summary)) },
                modifier = Modifier.testTag("ai.training.job.retrain"),
                enabled = summary.state == JobState.SUCCEEDED,
            )
            GhostButton(
                "Duplicate", { onDuplicate(detail.spec) },
                modifier = Modifier.testTag("ai.training.job.duplicate"),
            )
        }
        // Delete only opens the confirmation; the view-model delete runs from the dialog's confirm
        // button.
        if (JobActions.canDelete(summary)) {
            GhostButton(
                "Delete run files", { deleteConfirm = true },
                modifier = Modifier.testTag("ai.training.job.delete"),
                enabled = pendingAction == null, loading = pendingAction == "delete",
                icon = Icons.Default.Delete,
            )
        }
    }

    // The resume warning is appended only when the job could still be resumed; confirming closes
    // the dialog before calling model.delete().
    if (deleteConfirm) {
        AlertDialog(
            onDismissRequest = { deleteConfirm = false },
            title = { Text("Delete run files?") },
            text = {
                Text(
                    "Checkpoints, logs and unregistered artifacts of this run are " +
                        "deleted from disk. Registered models are kept." +
                        if (JobActions.canResume(summary)) " The run can no longer be resumed." else "",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
            },
            confirmButton = {
                DangerButton(
                    "Delete",
                    { deleteConfirm = false; model.delete() },
                    modifier = Modifier.testTag("ai.training.job.delete.confirm"),
                )
            },
            dismissButton = { SecondaryButton("Keep", { deleteConfirm = false }) },
        )
    }
}

// Overview tab: metric chart, run facts and the attempt list.
@Composable
private fun OverviewTab(job: TrainingJobSummary, detail: TrainingJobDetail?, state: JobsUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // Training jobs always get the chart, even before any points exist; other kinds get it
        // only once the snapshot has points.
        if (job.kind == JobKind.TRAIN || !state.snapshot?.points.isNullOrEmpty()) {
            MetricChart(
                points = state.snapshot?.points.orEmpty(),
                baselineEvalLoss = job.baselineEvalLoss,
            )
        }

        PanelCard(Modifier.fillMaxWidth(), title = "Run") {
            KeyValueRow("Job", job.id, mono = true)
            KeyValueRow("Created", TrainingFormat.time(job.createdAt))
            KeyValueRow("Started", TrainingFormat.time(job.startedAt))
            KeyValueRow("Finished", TrainingFormat.time(job.finishedAt))
            // Duration needs both timestamps; the difference is divided by 1000 as milliseconds
            // with integer truncation, so a gap of 90,500 gives 90 seconds.
            if (job.startedAt != null && job.finishedAt != null) {
                val seconds = (job.finishedAt - job.startedAt) / 1000
                KeyValueRow("Duration", WizardFormat.duration(seconds))
            }
            KeyValueRow("Submitted by", job.submittedBy)
            // Underscores in the phase become spaces, e.g. "a_b" reads "a b"; the same applies to
            // the fidelity wire value below.
            job.phase?.let { KeyValueRow("Phase", it.replace('_', ' ')) }
            job.resumeFidelity?.let { KeyValueRow("Checkpoint fidelity", it.wire.replace('_', ' ')) }
        }

        // The Attempts card is drawn only when the loaded detail lists at least one attempt.
        detail?.attempts?.takeIf { it.isNotEmpty() }?.let { attempts ->
            PanelCard(Modifier.fillMaxWidth(), title = "Attempts") {
                for (a in attempts) {
                    // Each row is keyed "#n" and joins start time, end state, resume fidelity and
                    // exit code, skipping those that are null.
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
    // Lower-cases with Locale.ROOT so matching does not depend on the device locale; error words
    // are checked first, so "WARNING: error rate high" is ERROR, and any substring counts, so
    // "errors" or "warned" also match.
    val lower = line.lowercase(Locale.ROOT)
    return when {
        "error" in lower || "traceback" in lower -> LogLevel.ERROR
        "warn" in lower -> LogLevel.WARNING
        else -> LogLevel.INFO
    }
}

@Composable
private fun LogsTab(summary: TrainingJobSummary, state: JobsUiState, environment: TrainingEnvironment) {
    // Remembered across recreation but not keyed by job, so the chosen filter carries over when
    // another job is opened while this tab stays composed.
    var level by rememberSaveable { mutableStateOf(LogLevel.ALL) }
    val copy = rememberClipboardCopy()
    val uri = LocalUriHandler.current
    // No snapshot means no lines; the caption below then reports zero lines.
    val allLines = state.snapshot?.logTail ?: emptyList()
    // ALL and INFO both pass every line; WARNING keeps lines classified WARNING or ERROR, and
    // ERROR keeps only ERROR lines.
    val visible = allLines.filter {
        when (level) {
            LogLevel.ALL, LogLevel.INFO -> true
            LogLevel.WARNING -> logLevelOf(it) != LogLevel.INFO
            LogLevel.ERROR -> logLevelOf(it) == LogLevel.ERROR
        }
    }
    // logTail holds only the last lines; on a local host the full stderr.log
    // can be opened from its path under the training root.
    val logPath = state.trainingRoot
        ?.takeIf { state.host is TrainingHost.Local }
        ?.let { root ->
            val sep = if (root.contains('\\') && !root.contains('/')) "\\" else "/"
            // Uses backslash only when the root has backslashes and no forward slash; e.g. root
            // "/home/u/train/" gives "/home/u/train/runs/<id>/stderr.log" after trailing
            // separators are trimmed.
            listOf(root.trimEnd('/', '\\'), "runs", summary.id, "stderr.log").joinToString(sep)
        }
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            // INFO is left out of the chips because as a filter it shows the same lines as ALL,
            // which leaves All, Warning and Error.
            LogLevel.entries.filter { it != LogLevel.INFO }.forEach { l ->
                FilterChip(
                    selected = level == l,
                    onClick = { level = l },
                    label = { Text(l.name.lowercase().replaceFirstChar { it.uppercase() }, style = AiTheme.type.caption) },
                )
            }
            // Copies the filtered lines only, not the whole tail.
            GhostButton("Copy", onClick = { copy(visible.joinToString("\n")) }, icon = Icons.Default.ContentCopy, size = AiButtonSize.Compact)
            // The open button needs both a local-host path and a file system in the environment; a
            // failure to open the URI is swallowed by runCatching.
            if (logPath != null && environment.fileSystem != null) {
                GhostButton("Open file", onClick = { runCatching { uri.openUri(FileUris.of(logPath)) } }, icon = Icons.Default.FolderOpen, size = AiButtonSize.Compact)
            }
        }
        // The count is of all tail lines, before the level filter.
        Caption("The last ${allLines.size} lines of stderr.log, redacted on the host (tokens and keys never leave it).")
        // The placeholder also appears when a filter hides every line, not only when the tail is
        // empty.
        CodeBlock(
            code = visible.joinToString("\n").ifEmpty { "(no log lines yet)" },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun ArtifactsTab(
    detail: TrainingJobDetail?,
    state: JobsUiState,
    environment: TrainingEnvironment,
    onChatWith: (String) -> Unit,
    onCompare: (String) -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    // A detail that is not loaded yet is treated the same as one with no artifacts.
    val artifacts = detail?.artifacts.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        if (artifacts.isEmpty()) {
            Caption("No artifacts yet — they are written when training finishes.")
        }
        artifacts.forEach { artifact ->
            ArtifactRow(
                artifact = artifact,
                state = state,
                environment = environment,
                onChat = onChatWith,
                onCompare = onCompare,
                onReveal = { url ->
                    // Failures to open the link are ignored
                    runCatching { uriHandler.openUri(url) }
                },
            )
        }
    }
}

/**
 * Wraps the path with FileUris.of and opens it through the handler, discarding any failure; the
 * scope argument is not read.
 */
private inline fun openLogUri(
    scope: FlowRowScope,
    uriHandler: UriHandler,
    link: String,
) {
    runCatching { uriHandler.openUri(FileUris.of(link)) }
}

@Composable
private fun ArtifactRow(
    artifact: JobArtifact,
    state: JobsUiState,
    environment: TrainingEnvironment,
    onReveal: (String) -> Unit,
    onChat: (String) -> Unit,
    onCompare: (String) -> Unit,
) {
    PanelCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Heading is the artifact kind, followed by the variant after a middle dot when
                // one is set.
                Text(
                    text = listOfNotNull(
                        artifact.kind,
                        artifact.variant?.let { it },
                    ).joinToString(" · "),
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.bodyStrong,
                )
                // Verification "passed" is green; "failed" and "gate_failed" are danger; any other
                // value is shown neutral with its raw text.
                artifact.verification?.let {
                    StatusPill(
                        text = it,
                        status = when (it) {
                            "passed" -> AiStatus.Success
                            "failed", "gate_failed" -> AiStatus.Danger
                            else -> AiStatus.Neutral
                        },
                    )
                }
                artifact.registeredModelId?.let { StatusPill("registered", AiStatus.Info) }
            }
            // Joins the formatted size with the first 16 characters of the sha256 and an ellipsis,
            // leaving out the hash when it is absent.
            val info = listOfNotNull(
                TrainingFormat.bytes(artifact.bytes),
                artifact.sha256?.let { "sha256 ${it.take(16)}…" },
            ).joinToString(" · ")
            Caption(info)
            Text(
                text = artifact.path,
                color = AiTheme.colors.textTertiary,
                style = AiTheme.type.codeSmall,
            )
            // Chat and compare are offered only for registered artifacts of the
            // kinds chat can run (gguf*, model).
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Chat and Compare both use the registered id, and chat goes through chatIdFor so
                // a remote host gets an "@target/model" id.
                artifact.registeredModelId?.let { registeredId ->
                    val chatId = chatIdFor(state.host, registeredId)
                    val runnable =
                        artifact.kind.startsWith("gguf") || artifact.kind == "model"
                    if (runnable) {
                        SecondaryButton(
                            text = "Chat with this model",
                            onClick = { onChat(chatId) },
                            modifier = Modifier.testTag(
                                "ai.training.job.chat.$registeredId",
                            ),
                            icon = Icons.AutoMirrored.Filled.Chat,
                            size = AiButtonSize.Compact,
                        )
                        GhostButton(
                            text = "Compare",
                            onClick = { onCompare(registeredId) },
                            modifier = Modifier.testTag(
                                "ai.training.job.compare.$registeredId",
                            ),
                            icon = Icons.Default.CompareArrows,
                            size = AiButtonSize.Compact,
                        )
                    }
                }
                // Reveal is offered only for a local host with a file system; it turns backslashes
                // into slashes and opens the parent folder, e.g. "C:\runs\a\model.gguf" becomes
                // "C:/runs/a". A path with no separator is passed unchanged.
                if (state.host is TrainingHost.Local && environment.fileSystem != null) {
                    GhostButton(
                        text = "Reveal",
                        onClick = {
                            val dir = artifact.path.replace('\\', '/')
                                .substringBeforeLast('/')
                            onReveal(FileUris.of(dir))
                        },
                        icon = Icons.Default.FolderOpen,
                        size = AiButtonSize.Compact,
                    )
                }
            }
        }
    }
}

/** Chat id for a model on a training host: the bare model id locally, `@target/model` remotely. */
fun chatIdFor(host: TrainingHost, modelId: String): String =
    when (host) {
        is TrainingHost.Local -> modelId
        is TrainingHost.Remote -> "@${host.target}/$modelId"
    }

/** Read-only exact effective spec with duplicate / retrain actions. */
@Composable
private fun SpecTab(
    summary: TrainingJobSummary,
    detail: TrainingJobDetail?,
    onDuplicate: (JsonObject) -> Unit,
    onRetrain: (TrainingJobDetail, String?) -> Unit,
) {
    // The spec comes only from the loaded detail, so a job whose detail is still loading takes the
    // branch below.
    val spec = detail?.spec
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // Training jobs without a spec are still loading; other kinds never have one, and show
        // their export JSON instead when the detail has it.
        if (spec == null) {
            Caption(
                if (summary.kind == JobKind.TRAIN) "Loading the spec…"
                else "This ${JobStateLabels.kind(summary.kind).lowercase()} job has no training spec.",
            )
            detail?.export?.let { exp ->
                CodeBlock(
                    code = Jcs.canonicalize(exp),
                    language = "json",
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Returning here skips the hashes, buttons and spec blocks, which all need a spec.
            return
        }

        // Pinned hashes — copyable, the reproducibility anchors.
        KeyValueRow(key = "spec_hash", value = summary.specHash ?: "—", mono = true, copyable = summary.specHash != null)
        // The hash is read from the resolved object; a missing or non-primitive value shows "—"
        // and is not copyable.
        KeyValueRow(
            key = "resolved_hash",
            value = (detail.resolved?.get("resolved_hash") as? JsonPrimitive)?.content ?: "—",
            mono = true,
            copyable = (detail.resolved?.get("resolved_hash") as? JsonPrimitive)?.content != null,
        )

        // Actions: duplicate / retrain from this (retrain only for succeeded jobs).
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.Top) {
            // These repeat the Retrain and Duplicate actions of the action row, with the same
            // SUCCEEDED-only rule for retrain.
            SecondaryButton(
                text = "Duplicate",
                onClick = { onDuplicate(spec) },
                size = AiButtonSize.Compact,
            )
            SecondaryButton(
                text = "Retrain from this…",
                onClick = { onRetrain(detail, SampleRows.chatModelOf(summary)) },
                enabled = summary.state == JobState.SUCCEEDED,
                size = AiButtonSize.Compact,
            )
        }

        // The spec is shown as text from Jcs.canonicalize rather than as received.
        SectionLabel("Submitted spec (canonical)")
        CodeBlock(
            code = Jcs.canonicalize(spec),
            language = "json",
            modifier = Modifier.fillMaxWidth(),
        )

        // The resolved block appears only when the detail includes a resolved object.
        detail.resolved?.let { resolved ->
            SectionLabel("Resolved (every effective value)")
            CodeBlock(
                code = Jcs.canonicalize(resolved),
                language = "json",
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
fun CancelDialog(onDismiss: () -> Unit, onConfirm: (StopMode) -> Unit) {
    // Starts on CHECKPOINT; the dialog leaves composition when closed, so every reopening starts
    // again from CHECKPOINT.
    var mode by remember { mutableStateOf(StopMode.CHECKPOINT) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Stop training") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // The select lambdas are remembered once; they only write the mode state, so they
                // never need to change.
                CancelChoice(
                    title = "Stop and keep a checkpoint",
                    detail = "saves progress first so the run can be resumed (recommended)",
                    selected = mode == StopMode.CHECKPOINT,
                    tag = "ai.training.cancel.checkpoint",
                    onSelect = remember { { mode = StopMode.CHECKPOINT } },
                )
                CancelChoice(
                    title = "Stop now",
                    detail = "stops immediately; progress since the last checkpoint is lost",
                    selected = mode == StopMode.NOW,
                    tag = "ai.training.cancel.now",
                    onSelect = remember { { mode = StopMode.NOW } },
                )
            }
        },
        confirmButton = {
            DangerButton(text = "Stop training", onClick = remember(onConfirm) { { onConfirm(mode) } })
        },
        dismissButton = { SecondaryButton(text = "Keep running", onClick = onDismiss) },
    )
}

// A selectable cancel option row with a radio button, a title and a detail line,
// plus small helpers that write a value into a screen state holder.

@Composable
private fun CancelChoice(
    title: String,
    detail: String,
    selected: Boolean,
    tag: String,
    onSelect: () -> Unit,
) {
    // The whole row is the selectable target with radio-button semantics, so tapping the title or
    // detail text also selects the option.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .selectable(
                selected = selected,
                onClick = onSelect,
                role = Role.RadioButton,
            ),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onClick leaves click handling to the row, so the radio does not take a separate
        // touch target.
        RadioButton(selected = selected, onClick = null)
        Column {
            Text(title, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            Text(detail, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
        }
    }
}

/**
 * Each of these setters assigns the given value to the given state holder's value and does nothing
 * else.
 */
private fun setJobTab(s: androidx.compose.runtime.MutableState<JobTab>, v: JobTab) { s.value = v }
private fun setFilterText(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
private fun setLogLevel(s: androidx.compose.runtime.MutableState<LogLevel>, v: LogLevel) { s.value = v }
private fun setStopMode(s: androidx.compose.runtime.MutableState<StopMode>, v: StopMode) { s.value = v }
