/*
 * Picks between a desktop-only notice and the full training screen by passing the live target list
 * to env.availability. The notice can also offer a panel for adding a remote target.
 * TrainingScreen owns the selected host and one TrainingJobsViewModel, and it takes in requests
 * that other screens post through TrainingRequests. It shows either the wizard or the runs
 * surface: a list pane with a detail pane at 900dp or wider, or one pane on narrow windows. The
 * import, add-target and compare dialogs are driven by remembered flags and drawn over whichever
 * surface is showing. Host changes reach the jobs model through selectHost, and a started wizard
 * run or import is opened in that model.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.ModelTraining
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.viewmodel.failureOf
import kotlinx.coroutines.CancellationException
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.training.TrainingTargets
import com.seldaro.ai.training.spec.TrainingSpecDraft
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.screens.DesktopOnlyNotice
import com.seldaro.ai.ui.screens.training.components.CompareRequestDialog
import com.seldaro.ai.ui.screens.training.components.ImportModelDialog
import com.seldaro.ai.ui.screens.training.wizard.TrainingWizard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.JobListFilter
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingJobsViewModel
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardFormat
import com.seldaro.ai.viewmodel.WizardStep
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Composition root for training: the run list, the run detail, the wizard and
// the import, add-target and compare dialogs, all wired through
// TrainingEnvironment.

@Composable
fun TrainingRoute(
    env: TrainingEnvironment,
    onChatWith: (chatId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Availability depends on the configured remote targets.
    val targetStore = env.targets
    // With no target store, a remembered flow holding an empty list is collected, so availability
    // is computed against no targets; remember keeps that one flow across recompositions, so
    // collection is not restarted each pass.
    val targets by (targetStore?.targets
        ?: remember { MutableStateFlow(emptyList<TrainingTarget>()) })
        .collectAsState()
    // env.availability runs again whenever the collected target list emits, so the choice between
    // notice and screen follows changes to the stored targets.
    when (val availability = env.availability(targets)) {
        is TrainingAvailability.DesktopOnly -> Column(
            modifier = modifier.fillMaxSize().testTag("ai.training.desktopOnly"),
        ) {
            // weight(1f) gives the notice the remaining height, which keeps the add-target panel
            // at the bottom of the column.
            DesktopOnlyNotice(
                title = "Training",
                message = if (availability.offerAddTarget) {
                    "Training runs on a desktop or a GPU host. Add a remote training target " +
                        "(e.g. a GX10 reached through an SSH tunnel) to train and follow runs " +
                        "from here."
                } else {
                    "Training needs the desktop app or a headless GPU host running seldaro " +
                        "serve. The web app cannot reach a local training host from this origin."
                },
                modifier = Modifier.weight(1f),
            )
            // The panel is offered only when the availability result asks for it.
            if (availability.offerAddTarget) {
                // onAdded does nothing here; this route reacts to a new target only through the
                // collected targets flow.
                AddTargetPanel(env, onAdded = {})
            }
        }
        is TrainingAvailability.Available -> TrainingScreen(
            env = env,
            hosts = availability.hosts,
            onChatWith = onChatWith,
            modifier = modifier,
        )
    }
}

/** Panel offering to add a remote training target. */
@Composable
private fun AddTargetPanel(env: TrainingEnvironment, onAdded: (TrainingTarget) -> Unit) {
    // Local to this panel; it controls whether the dialog below is composed.
    var open by remember { mutableStateOf(false) }
    PanelCard(
        modifier = Modifier.fillMaxWidth().padding(horizontal = AiSpacing.xl),
        title = "Remote training target",
    ) {
        // Without a target store the panel shows only a caption, so there is no way to open the
        // dialog.
        if (env.targets == null) {
            Caption("Remote training targets are not wired into this build yet.")
        } else {
            PrimaryButton(
                text = "Add remote target…",
                onClick = { open = true },
                icon = Icons.Filled.Add,
                modifier = Modifier.testTag("ai.training.addTarget"),
            )
        }
    }
    // On success the dialog closes before the target is forwarded, so the panel never shows a
    // stale open dialog.
    if (open) {
        AddTargetDialog(
            env = env,
            onDismiss = { open = false },
            onAdded = {
                open = false
                onAdded(it)
            },
        )
    }
}

/**
 * Add-remote-target dialog: name + endpoint only. No credential is typed
 * here; the host is asked for it on first use.
 */
@Composable
fun AddTargetDialog(
    env: TrainingEnvironment,
    onDismiss: () -> Unit,
    onAdded: (TrainingTarget) -> Unit,
) {
    // Starts empty, which keeps the confirm button disabled until a name is typed.
    var name by remember { mutableStateOf("") }
    var endpoint by remember { mutableStateOf("http://127.0.0.1:29280") }
    // Any edit to either field resets this to null, so an old validation or upsert message never
    // outlives the input that caused it.
    var error by remember { mutableStateOf<String?>(null) }
    val store = env.targets
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add remote training target") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Caption(
                    "Forward the host's Local API first, e.g. " +
                        "ssh -N -L 29280:127.0.0.1:19280 gx10. The app asks the host for its own " +
                        "credential on first use; nothing secret is typed here.",
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        name = it
                        error = null
                    },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("ai.training.addTarget.name"),
                )
                OutlinedTextField(
                    value = endpoint,
                    onValueChange = {
                        endpoint = it
                        error = null
                    },
                    label = { Text("Local API URL") },
                    textStyle = AiTheme.type.code,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("ai.training.addTarget.endpoint"),
                )
                // A null error hides the caption; otherwise the message sits under both fields in
                // the danger tone.
                error?.let { Caption(text = it, tone = AiStatus.Danger) }
            }
        },
        confirmButton = {
            PrimaryButton(
                text = "Add target",
                enabled = name.isNotBlank() && endpoint.isNotBlank(),
                modifier = Modifier.testTag("ai.training.addTarget.confirm"),
                onClick = {
                    val nameError = TrainingTargets.nameError(name.trim())
                    when {
                        // The trimmed name is validated first, and its message takes precedence
                        // over any store or upsert error.
                        nameError != null -> error = nameError
                        store == null -> error = "Remote training targets are not wired into this build yet."
                        else -> runCatching {
                            // Only the name is trimmed; the endpoint goes in as typed. runCatching
                            // turns an exception from upsert into the error caption, using
                            // "invalid target" when it has no message, and on success the value
                            // upsert returned is handed to onAdded.
                            store.upsert(TrainingTarget(name = name.trim(), endpoint = endpoint))
                        }.onSuccess(onAdded).onFailure { error = it.message ?: "invalid target" }
                    }
                },
            )
        },
        dismissButton = { SecondaryButton(text = "Cancel", onClick = onDismiss) },
    )
}

/**
 * Runs screen for one selected host. It keeps the host choice, the open wizard and the pending
 * dialogs in remembered state. It forwards host changes to TrainingJobsViewModel and turns
 * TrainingRequests from other screens into those state changes. hosts must not be empty, because
 * first() is read on entry.
 */
@Composable
fun TrainingScreen(
    env: TrainingEnvironment,
    hosts: List<TrainingHost>,
    onChatWith: (chatId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used only for the retrain fetch, so that fetch is cancelled when this screen leaves
    // composition rather than when the request effect restarts.
    val scope = rememberCoroutineScope()

    // first() throws on an empty list, so callers must pass at least one host.
    var host by remember { mutableStateOf<TrainingHost>(hosts.first()) }
    // If hosts changes and no longer contains the chosen host, for example after a target is
    // removed, the selection falls back to the first host during composition.
    if (host !in hosts) host = hosts.first()
    // Keyed only on env, so the model survives host switches; initialHost is read once, from the
    // host at first composition.
    val jobsModel = remember(env) {
        TrainingJobsViewModel(controllerFor = env::controllerFor, initialHost = host)
    }
    // Closes the model when it leaves composition or when a new env replaces it.
    DisposableEffect(jobsModel) { onDispose { jobsModel.close() } }
    val jobs by jobsModel.state.collectAsState()
    // Loads the host's runs, the first one too; selectHost itself skips a host whose load is already
    // running, which is the case when a request handler or onLaunched has already called it.
    LaunchedEffect(host) { jobsModel.selectHost(host) }

    // Non-null while the wizard is open; it also carries the host, draft and step the wizard
    // starts with.
    var wizard by remember { mutableStateOf<WizardLaunch?>(null) }
    var importing by remember { mutableStateOf(false) }
    var addingTarget by remember { mutableStateOf(false) }
    // Job id whose cancel was asked for from another screen; the detail gets a true flag only
    // while this id is the selected job.
    var cancelRequested by remember { mutableStateOf<String?>(null) }
    // Model id for which the compare dialog is open.
    var compareFor by remember { mutableStateOf<String?>(null) }
    // Failure from a retrain request, shown as a dismissible banner in RunsPane.
    var requestError by remember { mutableStateOf<JobFailure?>(null) }

    // RetrainLaunch.of may return null, and then no wizard opens.
    fun retrain(from: TrainingHost, detail: TrainingJobDetail, checkpoint: String?) {
        RetrainLaunch.of(from, detail, checkpoint)?.let { wizard = it }
    }

    // Requests routed here from other screens.
    val pendingRequest by TrainingRequests.current.collectAsState()
    // Restarts for each new value of pendingRequest. consumeIf takes the request only when it
    // targets this screen, and a null result ends the effect with no action.
    LaunchedEffect(pendingRequest) {
        val req = TrainingRequests.consumeIf { it.forTrainingScreen } ?: return@LaunchedEffect
        when (req) {
            is TrainingRequest.ChatWith -> onChatWith(req.chatId)
            // New runs always start on the currently selected host with the default draft.
            TrainingRequest.NewTraining -> wizard = WizardLaunch(host)
            TrainingRequest.ImportModel -> importing = true
            is TrainingRequest.OpenJob -> {
                // An unknown host is ignored and the job id is opened on the current host. Reading
                // host right after the assignment already returns the new value, because snapshot
                // state writes are visible at once.
                if (req.host in hosts) host = req.host
                // Called directly rather than left to LaunchedEffect(host), so the job list is
                // pointed at the right host before openJob runs in the same pass.
                jobsModel.selectHost(host)
                jobsModel.openJob(req.jobId)
            }
            is TrainingRequest.CancelJob -> {
                if (req.host in hosts) host = req.host
                jobsModel.selectHost(host)
                jobsModel.openJob(req.jobId)
                // Set after the job is opened; the selectedJobId effect keeps it only while that
                // job stays selected.
                cancelRequested = req.jobId
            }
            is TrainingRequest.RetrainFrom -> {
                // The request's host is used only for this fetch and does not change the selected
                // host. The work runs in the screen scope, so it keeps going if another request
                // restarts this effect.
                val target = req.host.takeIf { it in hosts } ?: host
                scope.launch {
                    // Cancellation propagates; any other exception becomes a failed result.
                    val result: Result<TrainingJobDetail?> = try {
                        // get may return null for a run that is not there; that case is handled as
                        // a success below.
                        Result.success(env.controllerFor(target).get(req.jobId))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                    result
                        .onSuccess { detail ->
                            if (detail?.spec == null) {
                                // A missing run and a run with no spec both become the same
                                // job_not_found failure, naming the run and the host label.
                                requestError = FailureCodes.failure(
                                    "job_not_found",
                                    "The run ${req.jobId} (or its spec) is not on ${env.label(target)}.",
                                )
                            } else {
                                // Retraining uses the host the run was read from, and the
                                // request's modelId becomes the checkpoint.
                                retrain(target, detail, req.modelId)
                            }
                        }
                        .onFailure { requestError = failureOf(it) }
                }
            }
            is TrainingRequest.CompareModel -> {
                // The dialog opened below starts the compare through jobsModel, so the host has to
                // be selected first.
                if (req.host in hosts) host = req.host
                jobsModel.selectHost(host)
                compareFor = req.modelId
            }
        }
    }

    // The wizard replaces the run list while it is open.
    val launch = wizard
    // The wizard takes over the whole surface; the dialogs further down can still be composed over
    // it.
    if (launch != null) {
        // remember compares the launch with equals, so a launch that differs from the previous one
        // builds a fresh view model.
        val wizardModel = remember(launch) {
            TrainingWizardViewModel(
                controllerFor = env::controllerFor,
                initialHost = launch.host,
                initialDraft = launch.draft ?: TrainingSpecDraft.new(
                    TrainingWizardViewModel.defaultName(),
                ),
                initialStep = launch.step,
                fileSystem = env.fileSystem,
                hubLookup = env.hubLookup,
                retrain = launch.retrain,
                modelsFor = env::modelsOn,
            )
        }
        // Closes the wizard model when the wizard is dismissed or when a new launch replaces it.
        DisposableEffect(wizardModel) { onDispose { wizardModel.close() } }
        // onStarted closes the wizard, switches to the host the run was started on, and opens the
        // new job, so the user lands on it. onAddTarget is null without a target store or on
        // wasmjs, which hides that option.
        TrainingWizard(
            vm = wizardModel,
            env = env,
            hosts = hosts,
            onClose = { wizard = null },
            onStarted = { h, started ->
                wizard = null
                host = h
                jobsModel.selectHost(h)
                jobsModel.openJob(started.jobId)
            },
            onAddTarget = if (env.targets != null && env.platform.platformId != "wasmjs")
                ({ addingTarget = true })
            else null,
            modifier = modifier,
        )
    } else {
        // BoxWithConstraints provides maxWidth for the layout choice below.
        BoxWithConstraints(modifier = modifier.fillMaxSize().testTag("ai.training.root")) {
            // At 900dp or more the list and detail sit side by side; below that, only one of them
            // shows at a time.
            val wide = maxWidth >= 900.dp
            val selectedJobId = jobs.selectedJobId
            // Runs whenever the selection changes. For example, CancelJob sets "j1" and opens j1,
            // so the flag is kept; opening j2 clears it, and returning to j1 no longer shows the
            // cancel request.
            LaunchedEffect(selectedJobId) {
                if (cancelRequested != selectedJobId) cancelRequested = null
            }

            // One detail body is shared by both layouts. Its edit callback reopens the wizard at
            // REVIEW with a draft built from the run's spec, and its retrain callback uses the
            // current host. The last argument is true only when a cancel was asked for the job on
            // show.
            val detail: @Composable (Modifier) -> Unit = { m ->
                TrainingJobDetail(
                    jobs,
                    jobsModel,
                    env,
                    jobsModel::closeJob,
                    onChatWith,
                    { spec -> wizard = WizardLaunch(host, TrainingSpecDraft(spec), WizardStep.REVIEW) },
                    { d, checkpoint -> retrain(host, d, checkpoint) },
                    m,
                    cancelRequested == selectedJobId,
                )
            }

            when {
                // Wide layout: a fixed 380dp list pane, with the rest of the width for the detail
                // or a placeholder.
                wide -> Row(modifier = Modifier.fillMaxSize()) {
                    RunsPane(
                        env = env,
                        hosts = hosts,
                        host = host,
                        jobs = jobs,
                        vm = jobsModel,
                        requestError = requestError,
                        onDismissRequestError = { requestError = null },
                        onHost = { host = it },
                        onNew = { wizard = WizardLaunch(host) },
                        onImport = { importing = true },
                        onAddTarget = { addingTarget = true },
                        modifier = Modifier.width(380.dp).fillMaxHeight(),
                    )
                    // With nothing selected, the right pane shows an empty-state prompt instead of
                    // the detail.
                    if (selectedJobId != null) {
                        detail(Modifier.weight(1f).fillMaxHeight())
                    } else {
                        EmptyStateView(
                            title = "Select a run",
                            description = "Its progress, loss chart, samples and artifacts show here.",
                            icon = Icons.Filled.ModelTraining,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // Narrow layout: a selected job replaces the list entirely, and closing the job
                // brings the list back.
                selectedJobId != null -> detail(Modifier.fillMaxSize())
                else -> RunsPane(
                    env = env,
                    hosts = hosts,
                    host = host,
                    jobs = jobs,
                    vm = jobsModel,
                    requestError = requestError,
                    onDismissRequestError = { requestError = null },
                    onHost = { host = it },
                    onNew = { wizard = WizardLaunch(host) },
                    onImport = { importing = true },
                    onAddTarget = { addingTarget = true },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }

    // Imports go to the current host's controller. A file system is passed only for a local host
    // on a platform that can pick a directory, and null is passed otherwise. After a start the
    // list is refreshed and the new job is opened.
    if (importing) {
        ImportModelDialog(
            controller = env.controllerFor(host),
            hostLabel = env.label(host),
            fileSystem = env.fileSystem
                .takeIf { host is TrainingHost.Local && env.platform.canPickLocalDirectory },
            onDismiss = { importing = false },
            onStarted = {
                importing = false
                jobsModel.refresh()
                jobsModel.openJob(it.jobId)
            },
        )
    }
    // The new remote is selected by its name. If hosts does not contain it when the screen
    // recomposes, the check after host's declaration resets the selection to the first host.
    if (addingTarget) {
        AddTargetDialog(
            env = env,
            onDismiss = { addingTarget = false },
            onAdded = { target ->
                addingTarget = false
                host = TrainingHost.Remote(target.name)
            },
        )
    }
    // The dialog shows as busy while the jobs model reports a running compare; starting closes it
    // before the request goes out.
    compareFor?.let { model ->
        CompareRequestDialog(
            model,
            null,
            jobs.busy == "compare",
            onDismiss = { compareFor = null },
            onStart = {
                compareFor = null
                jobsModel.compare(it)
            },
        )
    }
}

/** The left/list pane (also the whole surface on narrow windows). */
@Composable
private fun RunsPane(
    env: TrainingEnvironment,
    hosts: List<TrainingHost>,
    host: TrainingHost,
    jobs: JobsUiState,
    vm: TrainingJobsViewModel,
    requestError: JobFailure?,
    onDismissRequestError: () -> Unit,
    onHost: (TrainingHost) -> Unit,
    onNew: () -> Unit,
    onImport: () -> Unit,
    onAddTarget: () -> Unit,
    modifier: Modifier = Modifier,
    ) {
    // Pane content in order: header, actions, host chips, banners, filter chips, and then loading,
    // empty or the run list.
    Column(
        modifier = modifier.padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        PageHeader(
            title = "Training",
            subtitle = "Fine-tune a model on your data, then test and retrain it.",
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            PrimaryButton(
                text = "New training…",
                onClick = onNew,
                icon = Icons.Filled.ModelTraining,
                modifier = Modifier.testTag("ai.training.new"),
            )
            SecondaryButton(
                text = "Import model…",
                onClick = onImport,
                icon = Icons.Filled.FileDownload,
                modifier = Modifier.testTag("ai.training.importModel"),
            )
        }
        // Host scope — picking one scopes runs, detail and launches to it.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            // One chip per host; the test tag uses the host key, so each chip can be found by key.
            hosts.forEach { item ->
                FilterChip(
                    selected = item == host,
                    onClick = { onHost(item) },
                    label = { Text(env.label(item), style = AiTheme.type.caption) },
                    modifier = Modifier.testTag("ai.training.host.${item.key}"),
                )
            }
            // Uses the same condition as the wizard's add-target option, so both entry points
            // appear and disappear together.
            if (env.targets != null && env.platform.platformId != "wasmjs") {
                GhostButton(
                    text = "Add remote target…",
                    onClick = onAddTarget,
                    icon = Icons.Filled.Add,
                    size = AiButtonSize.Compact,
                    modifier = Modifier.testTag("ai.training.addTarget"),
                )
            }
        }
        // The retrain request error can only be dismissed; it is not retried from here.
        requestError?.let {
            FailureBanner(it, onDismiss = onDismissRequestError)
        }
        // A host error offers a refresh of the jobs model as its action.
        jobs.hostError?.let { failure ->
            FailureBanner(failure, Modifier.testTag("ai.training.hostError"), vm::refresh)
        }

        // Filter chips.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            // One chip per JobListFilter entry. The test tag uses the lowercased enum name, so
            // renaming an entry changes its tag.
            JobListFilter.entries.forEach { filter ->
                FilterChip(
                    selected = jobs.filter == filter,
                    onClick = { vm.setFilter(filter) },
                    label = { Text(filter.label, style = AiTheme.type.caption) },
                    modifier = Modifier.testTag("ai.training.runs.filter.${filter.name.lowercase()}"),
                )
            }
        }

        when {
            // The spinner shows only before any runs have arrived; a reload with runs already
            // listed keeps the list on screen.
            jobs.loading && jobs.jobs.isEmpty() -> LoadingState(
                label = "Reading runs on ${env.label(host)}…",
            )
            // Suppressed while a host error is shown, since the banner already explains the empty
            // list. The texts tell apart a host with no runs at all from a filter that hides every
            // run.
            jobs.visibleJobs.isEmpty() && jobs.hostError == null -> EmptyStateView(
                title = if (jobs.jobs.isEmpty()) "Train your first model" else "No runs match this filter",
                description = if (jobs.jobs.isEmpty()) {
                    "Pick a base model and a JSONL dataset; the wizard checks everything " +
                        "against what this host can do."
                } else {
                    "Choose another filter to see the other runs."
                },
                icon = Icons.Filled.ModelTraining,
                modifier = Modifier.testTag("ai.training.runsEmpty"),
                action = if (jobs.jobs.isEmpty()) {
                    { PrimaryButton(text = "New training…", onClick = onNew) }
                } else {
                    // A filter that hides everything gets no action button, only the hint to
                    // change the filter.
                    null
                },
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f).testTag("ai.training.runs"),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // Keying rows by job id keeps each row's state attached to its job when the list
                // reorders or refreshes.
                items(jobs.visibleJobs, key = { it.id }) { job ->
                    RunRow(
                        job = job,
                        selected = job.id == jobs.selectedJobId,
                        host = env.label(host),
                        onOpen = { vm.openJob(job.id) },
                    )
                }
            }
        }
    }
}

/**
 * One clickable card per run: the name or the id, a state pill, a progress or verdict line, and a
 * metadata caption.
 */
@Composable
private fun RunRow(
    job: TrainingJobSummary,
    selected: Boolean,
    host: String,
    onOpen: () -> Unit,
) {
    PanelCard(
        modifier = Modifier.fillMaxWidth().testTag("ai.training.run.${job.id}"),
        onClick = onOpen,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank name falls back to the job id, so every row has a title; the selected
                // row is drawn in the accent colour.
                Text(
                    text = job.name.ifBlank { job.id },
                    style = AiTheme.type.bodyStrong,
                    color = if (selected) AiTheme.colors.accent else AiTheme.colors.textPrimary,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                JobStatePill(job)
            }
            RunStatusLine(job)
            // Null parts are dropped before joining with " · ". Time uses startedAt, or createdAt
            // for a run that has not started. Duration appears only when both start and finish
            // exist; the difference is divided by 1000 into seconds, so a start of 1_000 and a
            // finish of 91_000 give 90.
            Caption(
                listOfNotNull(
                    JobStateLabels.kind(job.kind),
                    JobStateLabels.backend(job.backend),
                    host,
                    TrainingFormat.time(job.startedAt ?: job.createdAt),
                    job.startedAt?.let { started ->
                        job.finishedAt?.let { WizardFormat.duration((it - started) / 1000) }
                    },
                ).joinToString(" · "),
            )
        }
    }
}

/** Progress bar + step/loss line for running jobs; a one-line verdict else. */
@Composable
private fun RunStatusLine(job: TrainingJobSummary) {
    // A run counts as running only while it is unsettled and neither queued nor interrupted.
    val running = !job.settled &&
        job.state != JobState.QUEUED &&
        job.state != JobState.INTERRUPTED
    val total = job.stepsTotal
    when {
        // A determinate bar needs a positive total. The ratio is clamped, so 120 steps done of 100
        // shows a full bar; a null or zero total takes the indeterminate branch.
        running && total != null && total > 0 -> {
            LinearProgressIndicator(
                progress = { (job.stepsDone.toFloat() / total).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = AiTheme.colors.accent,
                trackColor = AiTheme.colors.borderSubtle,
            )
            Caption(
                buildString {
                    // Loss and ETA are appended only when reported, so the line can be just the
                    // step count.
                    append("step ${job.stepsDone} of $total")
                    job.lastLoss?.let { append(" · loss ${WizardFormat.loss(it)}") }
                    job.etaSeconds?.let { append(" · ETA ${WizardFormat.duration(it)}") }
                },
            )
        }
        running -> {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = AiTheme.colors.accent,
                trackColor = AiTheme.colors.borderSubtle,
            )
            // Underscores in the phase become spaces, so "a_b" shows as "a b"; with no phase only
            // the bar shows.
            job.phase?.let { Caption(it.replace('_', ' ')) }
        }
        // A queued run shows its phase if it has one and the word queued otherwise.
        job.state == JobState.QUEUED -> Caption(job.phase?.replace('_', ' ') ?: "queued")
        // A failure is checked before success, so any run carrying a failure shows its message in
        // the danger tone.
        job.failure != null -> Caption(job.failure.message, tone = AiStatus.Danger)
        // Eval loss, change against the baseline and the registered model count each appear only
        // when present, and "done" stands in when none do. A settled run that is neither failed
        // nor succeeded gets no status line.
        job.state == JobState.SUCCEEDED -> Caption(
            listOfNotNull(
                job.lastEvalLoss?.let { "eval ${WizardFormat.loss(it)}" },
                WizardFormat.deltaPct(job.lastEvalLoss, job.baselineEvalLoss)?.let { "$it vs base" },
                job.outputModelIds.size.takeIf { it > 0 }?.let { "$it model(s) registered" },
            ).joinToString(" · ").ifEmpty { "done" },
        )
    }
}
