package com.seldaro.ai.viewmodel

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.ComposeDatasetRequest
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.FeedbackExportFormat
import com.seldaro.ai.training.FeedbackSource
import com.seldaro.ai.training.InspectDatasetRequest
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.SpecValues
import com.seldaro.ai.training.spec.TrainingSpecDraft
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.kotlincrypto.hash.sha2.SHA256

/**
 * The training wizard's state holder. It owns the [TrainingSpecDraft], routes every edit through
 * [TrainingWizardReducer], respects the step gates, validates the plan against the backend, and
 * turns a confirmed spec into one `start` call.
 *
 * Every backend call is routed per [TrainingHost]: the controller is resolved at each call site
 * from the current [WizardUiState.host], so switching hosts changes every call below.
 */
class TrainingWizardViewModel(
    /** The control surface for a host; resolved per call so a host switch takes effect
     * immediately. */
    private val controllerFor: (TrainingHost) -> TrainingController,
    initialHost: TrainingHost,
    initialDraft: TrainingSpecDraft = TrainingSpecDraft.new(defaultName()),
    initialStep: WizardStep = WizardStep.WHERE,

    /** The OS-facing file surface. When null, the file affordances do nothing. */
    private val fileSystem: FileSystem? = null,

    /** Resolves typed repo ids to revisions for pinning. When null, revision lookup reports
     * that it is unavailable. */
    private val hubLookup: HubLookup? = null,

    /** When set, the wizard opens in retrain mode with this lineage. */
    retrain: RetrainContext? = null,

    private val modelsFor: suspend (TrainingHost) -> List<LocalModelRecord> = { emptyList() },

    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default.limitedParallelism(1),
    ),

    // Delay before a debounced validation runs.
    private val validateDebounceMillis: Long = VALIDATE_DEBOUNCE_MILLIS,
) {
    // Retrain mode and a wizard opened on Review skip the Output defaults, so an existing plan's
    // artifact choices are not overridden.
    private val _state = MutableStateFlow(
        WizardUiState(
            draft = initialDraft,
            step = initialStep,
            host = initialHost,
            retrain = retrain,
            outputDefaultsPending = retrain == null && initialStep != WizardStep.REVIEW,
        ),
    )
    val state: StateFlow<WizardUiState> = _state.asStateFlow()

    private var validateJob: Job? = null
    private var setupJob: Job? = null

    // Per-session part of the start id.
    private val sessionNonce: String = Random.nextLong().toULong().toString(16)

    /** The controller for the currently selected host. */
    private val controller: TrainingController
        get() = controllerFor(_state.value.host)

    init {
        loadCapabilities(refresh = false)
        // onEnter(BASE_MODEL) already loads models, so this avoids a second load.
        if (initialStep != WizardStep.BASE_MODEL) loadModels()
        onEnter(initialStep)
    }

    // ── Intents ─────────────────────────────────────────────────────────────────

    fun dispatch(action: WizardAction) {
        // The reducer is pure, so this block may safely re-run if update retries it against a
        // newer state. Returning the same instance on a no-op edit keeps the hub state, the
        // inspection, the warning acknowledgement and the started job as they are.
        _state.update { current ->
            val reduced = TrainingWizardReducer.reduce(current.draft, action)
            if (reduced == current.draft) return@update current
            val baseChanged = reduced.get(SpecLenses.BASE_MODEL) != current.draft.get(SpecLenses.BASE_MODEL)
            // A base change also counts as a dataset change, because the inspection request
            // carries the base. A stale report would describe tokens for the wrong model.
            val datasetChanged = reduced.get("/dataset") != current.draft.get("/dataset") ||
                    reduced.get(SpecLenses.BASE_MODEL) != current.draft.get(SpecLenses.BASE_MODEL)
            // A PinRevision that changes the base keeps the hub state, because resolveRevision has
            // just set it.
            current.copy(
                draft = reduced,
                hub = if (baseChanged && action !is WizardAction.PinRevision) HubLookupState.Idle else current.hub,
                inspection = if (datasetChanged) Loadable.Idle else current.inspection,
                warningsAcknowledged = false,
                started = null,
            )
        }
        // Edits on Settings and Review re-validate the plan, debounced.
        if (_state.value.step == WizardStep.SETTINGS || _state.value.step == WizardStep.REVIEW) {
            validatePlan(debounce = true)
        }
    }

    /** Jump to [step]. Moving forward still respects every gate on the way. */
    fun goTo(step: WizardStep) {
        val current = _state.value
        // Only forward jumps are gated. Each step from the current one up to, but not including,
        // the target must be open against the current draft and report. Running off the end of the
        // steps aborts the jump.
        if (step.ordinal > current.step.ordinal) {
            var s = current.step
            while (s != step) {
                if (!WizardGates.gate(s, current.draft, current.report).open) return
                s = s.next ?: return
            }
        }
        enter(step)
    }

    fun next() {
        val current = _state.value
        if (!current.gate.open) return
        current.step.next?.let(::enter)
    }

    fun back() {
        _state.value.step.previous?.let(::enter)
    }

    private fun enter(step: WizardStep) {
        _state.update {
            it.copy(
                step = step,
                error = null,
                notice = null,
            )
        }
        onEnter(step)
    }

    private fun onEnter(step: WizardStep) {
        when (step) {
            WizardStep.BASE_MODEL -> loadModels()
            WizardStep.DATASET -> loadDatasets()
            WizardStep.SETTINGS -> {
                validatePlan(debounce = false)
            }
            WizardStep.OUTPUT -> applyOutputDefaults()
            WizardStep.REVIEW -> validatePlan(debounce = false)
            else -> {}
        }
    }

    /**
     * Applies the Output step's one-time defaults: when no artifacts are set yet and the base has
     * at most [KEEP_MERGED_MAX_PARAMS] parameters, keep_merged is switched on.
     */
    private fun applyOutputDefaults() {
        val current = _state.value
        // The flag is cleared before the check, so the defaults are tried at most once, even when
        // nothing ends up being set. For example, a base of 7_000_000_000 params turns keep_merged
        // on, while 14_000_000_000 leaves it off.
        if (!current.outputDefaultsPending) return
        _state.update { it.copy(outputDefaultsPending = false) }
        if (current.draft.get(SpecLenses.ARTIFACTS) == null) {
            val facts = BaseFacts.of(current.draft, current.models.valueOrNull ?: emptyList())
            if (facts != null && facts.paramCount <= KEEP_MERGED_MAX_PARAMS) {
                // This goes through dispatch rather than a plain update, so the reducer applies it
                // and the acknowledgement and started job are reset like any other edit.
                dispatch(WizardAction.SetKeepMerged(true))
            }
        }
    }

    // ── Spec import / export ────────────────────────────────────────────────────

    /**
     * Import a spec document. When parsing yields no draft only its issues are shown; otherwise
     * the draft is loaded with its issues listed and the wizard moves to Review.
     */
    fun openSpecText(text: String) {
        // If parsing fails, the current draft is kept and only the issues are shown.
        val parsed = TrainingSpecDraft.parse(text)
        val loaded = parsed.draft
        if (loaded == null) {
            _state.update { it.copy(openIssues = parsed.issues) }
            return
        }
        // An imported spec resets the draft-dependent state and never gets the Output defaults,
        // since its artifacts are taken as given.
        _state.update {
            it.copy(
                draft = loaded,
                hub = HubLookupState.Idle,
                inspection = Loadable.Idle,
                warningsAcknowledged = false,
                started = null,
                openIssues = parsed.issues,
                outputDefaultsPending = false,
            )
        }
        // Entering Review starts an undebounced validation of the imported plan.
        enter(WizardStep.REVIEW)
    }

    fun openSpecFile() {
        val fs = fileSystem ?: return
        scope.launch {
            val path = fs.pickFile(
                title = "Open training spec",
                extensions = listOf("json"),
            ) ?: return@launch
            openSpecPath(path)
        }
    }

    fun openSpecPath(path: String) {
        val fs = fileSystem ?: return
        scope.launch {
            val text = runCatching { fs.readFile(path) }.getOrNull()
            if (text == null) {
                _state.update { it.copy(notice = "Could not read that spec file.") }
                return@launch
            }
            openSpecText(text)
        }
    }

    /** Save the canonical spec document to a file. */
    fun saveSpec() {
        val fs = fileSystem ?: return
        scope.launch {
            // The spec is saved under its suggested file name in the folder the user picks.
            val dir = fs.pickDirectory(title = "Save training spec") ?: return@launch
            val path = "$dir/${specFileName(_state.value.draft.get(SpecLenses.NAME))}"

            // The spec is read after the dialog closes, so edits made while it was open are
            // included.
            runCatching { fs.writeFile(path, _state.value.canonicalJson) }
                .fold(
                    onSuccess = { _state.update { it.copy(notice = "Spec saved to $path.") } },
                    onFailure = { _state.update { it.copy(notice = "Could not write the spec file.") } },
                )
        }
    }

    // ── Host + capabilities ─────────────────────────────────────────────────────

    /**
     * Switch the host that validation, capability facts and the eventual start go to. The draft
     * stays as it is; host-dependent state is reset and capabilities are reloaded.
     */
    fun selectHost(host: TrainingHost) {
        if (host == _state.value.host) return
        // The draft survives the switch. Models and datasets go idle and are reloaded when their
        // steps are entered, not here.
        _state.update {
            it.copy(
                host = host,
                capabilities = Loadable.Idle,
                setup = null,
                models = Loadable.Idle,
                datasets = Loadable.Idle,
                inspection = Loadable.Idle,
                validation = Loadable.Idle,
                validatedCanonical = null,
                warningsAcknowledged = false,
                error = null,
            )
        }
        loadCapabilities(refresh = false)
    }

    fun loadCapabilities(refresh: Boolean) {
        val host = _state.value.host
        _state.update { it.copy(capabilities = Loadable.Loading) }
        scope.launch {
            val result = try {
                // controllerFor(host) is used rather than the controller property, so the call
                // stays on the host captured before launching even if the selection changes
                // meanwhile.
                Result.success(controllerFor(host).capabilities(refresh = refresh))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Drop the reply if the user switched hosts while it was in flight.
            _state.update {
                // If the host changed while this reply was in flight, the reply is dropped.
                // Without this, an old host's reply would overwrite the new host's state.
                if (it.host != host) it
                else it.copy(
                    capabilities = result.fold(
                        onSuccess = { report -> Loadable.Ready(report) },
                        onFailure = { e -> Loadable.Failed(failureOf(e)) },
                    ),
                )
            }
        }
    }

    // ── Runtime setup ───────────────────────────────────────────────────────────

    /**
     * Provision the host's runtime. The setup job is followed through its events, then read once
     * for its settled state, and the capabilities are re-probed if the host is still selected.
     * A new call cancels the previous setup.
     */
    fun setupRuntime() {
        val host = _state.value.host
        // The previous setup is cancelled, and both event handling and the settled read also check
        // the jobId. Together these stop an older setup from writing into the newer one's
        // progress.
        setupJob?.cancel()
        setupJob = scope.launch {
            val controller = controllerFor(host)
            val started = try {
                Result.success(controller.setupRuntime())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // If the start call fails, only error is set, and any previous setup progress is
            // left as it was.
            started.exceptionOrNull()?.let { e ->
                _state.update { it.copy(error = failureOf(e)) }
                return@launch
            }
            val result = started.getOrThrow()
            val jobId = result.jobId
            _state.update { it.copy(setup = SetupProgress(jobId = jobId, state = result.state)) }
            try {
                // collect returns only when the event stream completes, so the settled read below
                // happens after the last event.
                controller.events(jobId).collect { event -> onSetupEvent(jobId, event) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = failureOf(e)) }
            }
            // One read of the settled job: its summary replaces the state the events left.
            val detailed = try {
                controller.get(jobId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // If the settled read fails, the state built from the events stands.
                null
            }
            _state.update { current ->
                val setup = current.setup?.takeIf { it.jobId == jobId } ?: return@update current
                current.copy(
                    setup = setup.copy(
                        state = detailed?.summary?.state ?: setup.state,
                        failure = detailed?.summary?.failure ?: setup.failure,
                    ),
                )
            }
            // Facts changed: re-probe, but only for the host still being shown.
            if (_state.value.host == host) loadCapabilities(refresh = true)
        }
    }

    private fun onSetupEvent(jobId: String, event: TrainerEvent) {
        _state.update { current ->
            // An event must never touch another job's view.
            val setup = current.setup?.takeIf { it.jobId == jobId } ?: return@update current
            // A Phase "end" keeps the phase name until the next phase starts. An End replaces the
            // failure even with null, which clears an earlier Error. An Error counts as retryable
            // only when it says so explicitly, and its hint falls back to the remedy for its code.
            // Any other event leaves the view unchanged.
            val updated = when (event) {
                is TrainerEvent.State -> setup.copy(
                    state = event.to ?: setup.state,
                    phase = event.phase ?: setup.phase,
                )
                is TrainerEvent.Phase ->
                    setup.copy(phase = if (event.status != "end") event.name ?: setup.phase else setup.phase)
                is TrainerEvent.Progress ->
                    setup.copy(what = event.what, done = event.done, total = event.total, unit = event.unit)
                is TrainerEvent.End -> setup.copy(
                    state = event.state ?: setup.state,
                    failure = event.failure,
                )
                is TrainerEvent.Error -> setup.copy(
                    failure = JobFailure(
                        code = event.code ?: "provision_failed",
                        message = event.message ?: "setup failed",
                        retryable = event.retryable == true,
                        hint = event.hint ?: event.code?.let(FailureCodes::remedy),
                    ),
                )
                else -> setup
            }
            current.copy(setup = updated)
        }
    }

    // ── Base model ──────────────────────────────────────────────────────────────

    /** Resolve the current model repo to a commit so the run pins what it read. */
    fun resolveRevision() {
        val repo = _state.value.draft.get(SpecLenses.BASE_REPO)?.trim().orEmpty()
        val previousRevision = _state.value.draft.get(SpecLenses.BASE_REVISION)
        val lookup = hubLookup
        if (lookup == null) {
            _state.update { it.copy(hub = HubLookupState.Failed("Revision lookup is not available in this build — paste a 40-character commit SHA instead.")) }
            return
        }
        if (!HubModelInfo.isRepo(repo)) {
            _state.update { it.copy(hub = HubLookupState.Failed("Enter a repo as owner/name, e.g. Qwen/Qwen3-4B.")) }
            return
        }
        _state.update { it.copy(hub = HubLookupState.Resolving) }
        scope.launch {
            runCatching { lookup.lookup(repo, "main") }.fold(
                onSuccess = { resolved ->
                    _state.update { it.copy(hub = HubLookupState.Resolved(resolved)) }
                    if (resolved.sha != previousRevision) {
                        // An unchanged sha is not dispatched, so re-resolving the same commit does
                        // not clear the warning acknowledgement.
                        dispatch(WizardAction.PinRevision(resolved.sha))
                    }
                },
                onFailure = { e ->
                    _state.update { it.copy(hub = HubLookupState.Failed("Couldn't resolve a revision for $repo: ${failureOf(e).message}")) }
                },
            )
        }
    }

    // ── Models ──────────────────────────────────────────────────────────────────

    fun loadModels() {
        val host = _state.value.host
        _state.update { it.copy(models = Loadable.Loading) }
        scope.launch {
            val result = try {
                Result.success(modelsFor(host))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            _state.update {
                if (it.host != host) it
                else it.copy(
                    models = result.fold(
                        onSuccess = { models -> Loadable.Ready(models) },
                        onFailure = { e -> Loadable.Failed(failureOf(e)) },
                    ),
                )
            }
        }
    }

    /** Pick a local model folder and use it as the base. */
    fun pickBaseFolder() {
        val fs = fileSystem ?: return
        scope.launch {
            val path = fs.pickDirectory(title = "Choose a base model folder") ?: return@launch
            dispatch(WizardAction.SetPathBase(path))
        }
    }

    // ── Dataset ─────────────────────────────────────────────────────────────────

    fun loadDatasets() {
        val host = _state.value.host
        _state.update { it.copy(datasets = Loadable.Loading) }
        scope.launch {
            val result = try {
                Result.success(controllerFor(host).datasets())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            _state.update {
                if (it.host != host) it
                else it.copy(
                    datasets = result.fold(
                        onSuccess = { summaries -> Loadable.Ready(summaries) },
                        onFailure = { e -> Loadable.Failed(failureOf(e)) },
                    ),
                )
            }
        }
    }

    /** Pick a local file and use it as the training data. */
    fun pickDatasetFile() {
        val fs = fileSystem ?: return
        scope.launch {
            val path = fs.pickFile(
                title = "Choose a dataset file",
                extensions = listOf("jsonl", "json", "parquet"),
            ) ?: return@launch
            useDatasetPath(path)
        }
    }

    /**
     * Use the file at [path] as training data. On a local host the spec refers to the path
     * directly; on a remote host the file is uploaded first.
     */
    fun useDatasetPath(path: String) {
        // Format sniffing runs on its own and applies to both local and remote hosts. Uploading
        // reads the file again separately.
        sniffFormat(path)
        val host = _state.value.host
        when (host) {
            is TrainingHost.Local -> {
                val ref = JsonObject(mapOf("source" to JsonPrimitive("path"), "path" to JsonPrimitive(path)))
                dispatch(WizardAction.SetTrainRef(ref))
            }
            is TrainingHost.Remote -> {
                upload(path)
            }
        }
    }

    /**
     * Guess the dataset format from the file's first chunk and apply it when no format is set
     * yet.
     */
    private fun sniffFormat(path: String) {
        val fs = fileSystem ?: return
        scope.launch {
            val chunk = try {
                // Only the first chunk, up to SNIFF_BYTES, is read. A multi-byte character cut at
                // the chunk's end decodes to a replacement character.
                fs.readFileChunks(path, SNIFF_BYTES).firstOrNull()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            } ?: return@launch
            val guess = DatasetFormatGuess.fromFirstLine(chunk.decodeToString()) ?: return@launch
            // The format is checked after the read, so a format picked meanwhile wins over the
            // guess.
            if (_state.value.draft.get(SpecLenses.DATASET_FORMAT) == null) {
                dispatch(WizardAction.SetDatasetFormat(guess))
                _state.update {
                    it.copy(notice = "Detected ${WizardLabels.format(guess)} rows — change it below if that is wrong.")
                }
            }
        }
    }

    /** Stream [path]'s bytes to the host and select the resulting dataset. */
    private fun upload(path: String) {
        val fs = fileSystem ?: return
        val host = _state.value.host
        // This strips both separators. For example, "C:\data\train.jsonl" gives "train.jsonl".
        val name = path.substringAfterLast('/').substringAfterLast('\\')
        scope.launch {
            // SNIFF_BYTES is also used as the upload chunk size.
            val chunks = fs.readFileChunks(path, SNIFF_BYTES)
            _state.update { it.copy(notice = "Uploading $name…") }
            val result = try {
                Result.success(controllerFor(host).putDataset(name, chunks, null, fs.fileSize(path)))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result.fold(
                onSuccess = { info ->
                    useRegisteredDataset(info)
                    _state.update { it.copy(notice = "Uploaded $name.") }
                },
                onFailure = { e ->
                    _state.update { it.copy(error = failureOf(e)) }
                },
            )
        }
    }

    /** Select an already-registered dataset from the list. */
    fun useRegisteredDataset(info: DatasetInfo) {
        val ref = JsonObject(mapOf("source" to JsonPrimitive("dataset"), "id" to JsonPrimitive(info.id)))
        dispatch(WizardAction.SetTrainRef(ref))
        val guess = info.formatGuess
        // A guess is applied only when no format is set and the guess is one of the known wire
        // values.
        if (guess != null && _state.value.draft.get(SpecLenses.DATASET_FORMAT) == null &&
            guess in SpecValues.DATASET_FORMATS) {
            dispatch(WizardAction.SetDatasetFormat(guess))
        }
    }

    /**
     * Apply the retrain data choice. ORIGINAL reuses the run's own data and format; the other
     * options compose a dataset from the parent model's feedback (together with the original
     * data for ORIGINAL_PLUS_FEEDBACK) and select it. Ignored while a composition is running.
     */
    fun useRetrainData(option: RetrainDataOption) {
        val current = _state.value
        val context = current.retrain ?: return
        // A second choice made while composing is ignored, so two compositions cannot race to set
        // the train ref.
        if (current.composing != null) return
        val host = current.host
        if (option == RetrainDataOption.ORIGINAL) {
            // ORIGINAL makes no backend call. A missing original ref or format leaves that field
            // as it is.
            context.originalTrain?.let { dispatch(WizardAction.SetTrainRef(it)) }
            context.originalFormat?.let { dispatch(WizardAction.SetDatasetFormat(it)) }
            _state.update { it.copy(composed = option) }
            return
        }
        val parent = context.parentModelId
        if (parent == null) {
            _state.update { it.copy(error = failure("feedback_empty", "This run registered no model, so there is no feedback to add.")) }
            return
        }
        _state.update { it.copy(composing = option, error = null) }
        scope.launch {
            val backend = controllerFor(host)
            val result = try {
                // If the original ref cannot be turned into an id, the composition contains only
                // the feedback.
                val components = if (option == RetrainDataOption.ORIGINAL_PLUS_FEEDBACK) {
                    listOfNotNull(originalDatasetId(backend, context.originalTrain))
                } else emptyList()
                val format = if (option == RetrainDataOption.PREFERENCE) FeedbackExportFormat.PREFERENCE else FeedbackExportFormat.SFT
                val composed = backend.composeDataset(
                    ComposeDatasetRequest(
                        components,
                        FeedbackSource(parent, format),
                        "${current.draft.get(SpecLenses.NAME) ?: "retrain"}-${format.wire}",
                    ),
                )
                Result.success(composed to format)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result.fold(
                onSuccess = { (info, usedFormat) ->
                    dispatch(WizardAction.SetTrainRef(
                        JsonObject(mapOf("source" to JsonPrimitive("dataset"), "id" to JsonPrimitive(info.id))),
                    ))
                    dispatch(WizardAction.SetDatasetFormat(usedFormat.datasetFormat))
                    if (usedFormat == FeedbackExportFormat.PREFERENCE) {
                        // Preference rows train with the DPO objective.
                        dispatch(WizardAction.SetObjective("dpo"))
                    }
                    _state.update {
                        // The datasets are reloaded after this so the composed dataset appears in
                        // the list.
                        it.copy(
                            composing = null,
                            notice = "Composed ${info.rows} rows as ${info.id}.",
                            composed = option,
                        )
                    }
                    loadDatasets()
                },
                onFailure = { e ->
                    _state.update { it.copy(composing = null, error = failureOf(e)) }
                },
            )
        }
    }

    /**
     * The dataset id of the run's original data: a dataset ref gives its id directly, a path ref
     * is registered with the backend first. Null for any other ref.
     */
    private suspend fun originalDatasetId(backend: TrainingController, original: JsonObject?): String? {
        // Only string primitives count, so a numeric id yields null.
        fun field(name: String) = (original?.get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content
        // A path ref is registered with the backend before use. If that fails, the whole
        // composition fails.
        return when ((original?.get("source") as? JsonPrimitive)?.content) {
            "dataset" -> field("id")
            "path" -> field("path")?.let { backend.addDatasetFromPath(it).id }
            else -> null
        }
    }

    fun inspectDataset() {
        val current = _state.value
        val train = current.draft.get(SpecLenses.DATASET_TRAIN)
        val format = current.draft.get(SpecLenses.DATASET_FORMAT)
        // Both fields are required, and a local failure is shown without calling the backend.
        if (train == null || format == null) {
            _state.update { it.copy(inspection = Loadable.Failed(failure("dataset_invalid", "Choose the format and the data first."))) }
            return
        }
        val request = InspectDatasetRequest(
            dataset = train,
            format = format,
            baseModel = current.draft.get(SpecLenses.BASE_MODEL),
            maxSeqLen = current.draft.get(SpecLenses.MAX_SEQ_LEN)?.toInt(),
            chatTemplate = current.draft.get(SpecLenses.CHAT_TEMPLATE),
        )
        val host = current.host
        _state.update { it.copy(inspection = Loadable.Loading) }
        scope.launch {
            val result = try {
                Result.success(controllerFor(host).inspectDataset(request))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            _state.update {
                if (it.host != host ||
                    it.draft.get("/dataset") != current.draft.get("/dataset") ||
                    it.draft.get(SpecLenses.BASE_MODEL) != current.draft.get(SpecLenses.BASE_MODEL)) it
                else it.copy(
                    inspection = result.fold(
                        onSuccess = { report -> Loadable.Ready(report) },
                        onFailure = { e -> Loadable.Failed(failureOf(e)) },
                    ),
                )
            }
        }
    }

    // ── Validation ──────────────────────────────────────────────────────────────

    /**
     * Validate the plan against the selected host. With [debounce] the check waits
     * [validateDebounceMillis] first. A newer call cancels the previous one.
     */
    fun validatePlan(debounce: Boolean = true) {
        // The cancel and the reassignment of validateJob happen inside the scope, so with the
        // default single-slot dispatcher they never race. The canonical JSON is read after the
        // debounce, so the newest draft is what gets checked. The host is captured when this outer
        // coroutine runs, not when the call is made.
        scope.launch {
            validateJob?.cancel()
            val host = _state.value.host
            validateJob = launch {
                if (debounce) delay(validateDebounceMillis)
                _state.update {
                    if (it.host != host) it else it.copy(validation = Loadable.Loading)
                }
                // Kept with the report, so it counts only while the draft still reads the same.
                val canonical = _state.value.canonicalJson
                val result = try {
                    Result.success(controllerFor(host).validate(canonical, plan = true))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
                _state.update {
                    if (it.host != host) it
                    else it.copy(
                        validation = result.fold(
                            onSuccess = { fresh -> Loadable.Ready(fresh) },
                            onFailure = { e -> Loadable.Failed(failureOf(e)) },
                        ),
                        validatedCanonical = canonical,
                    )
                }
            }
        }
    }

    /** Record whether the user acknowledged the plan's warnings. */
    fun acknowledgeWarnings(acknowledged: Boolean) {
        _state.update { it.copy(warningsAcknowledged = acknowledged) }
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────────

    /**
     * Confirm and start. Nothing happens while a start is running or while the start is
     * blocked. The canonical spec goes out with a start id built from this session and the spec
     * hash, so repeating the start of the same spec in this session sends the same id.
     */
    fun start() {
        val current = _state.value
        // Both guards read the same snapshot that is started below.
        if (current.starting || current.startBlockedReason != null) return
        val canonical = current.canonicalJson // read once so the started spec matches its hash
        // For example, nonce "3fa9c1" and a spec hash starting "d41c…" give "ui-3fa9c1-d41c…",
        // with up to 16 hash characters. The same spec started twice in one session sends the same
        // id. A new view model draws a new nonce and so a new id.
        val startId = "ui-$sessionNonce-${current.specHash.take(16)}"
        _state.update {
            it.copy(starting = true, error = null)
        }
        scope.launch {
            // The start goes to the host from the snapshot taken at confirmation.
            val host = current.host
            val result = try {
                Result.success(controllerFor(host).start(canonical, startId, "ui"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            _state.update {
                result.fold(
                    onSuccess = { started -> it.copy(starting = false, started = started) },
                    onFailure = { e -> it.copy(starting = false, error = failureOf(e)) },
                )
            }
        }
    }

    /** Dismiss transient messages. */
    fun dismissMessages() {
        _state.update { it.copy(error = null, notice = null) }
    }

    fun close() {
        // After this, launches on the cancelled scope never run, so every later intent that
        // launches work does nothing.
        scope.cancel()
    }

    companion object {
        private const val SNIFF_BYTES = 65_536

        /** Largest base parameter count for which the Output step turns keep_merged on by default. */
        const val KEEP_MERGED_MAX_PARAMS: Long = 8_500_000_000L

        /** Default validation debounce. */
        const val VALIDATE_DEBOUNCE_MILLIS = 600L

        private const val HEX = "0123456789abcdef"

        fun defaultName(): String = "my-finetune"

        /**
         * A file name for the spec export: ASCII letters and digits, dot, dash and underscore
         * survive; everything else becomes a dash. Leading dots and dashes are dropped, the name
         * is cut to 64 characters, and an empty result falls back to "training-spec".
         */
        fun specFileName(name: String?): String {
            // For example, "Llama 3 ✨ run" gives "Llama-3---run.json", "café" gives "caf-.json",
            // "..x" gives "x.json", and null gives "training-spec.json". Trailing dashes are kept.
            val body = (name.orEmpty().map { c ->
                if ((c.isLetterOrDigit() && c < '\u0080') || c == '-' || c == '_' || c == '.') c else '-'
            }.joinToString("")).trimStart('.', '-').take(64).ifEmpty { "training-spec" }
            return "$body.json"
        }

        /** SHA-256 over the concatenated buffers, as lowercase hex. */
        internal fun sha256Of(chunks: List<ByteArray>): String {
            // The buffers are fed in order into one digest, so the result equals the hash of their
            // concatenation. An empty list hashes empty input.
            val digest = with(SHA256()) {
                for (c in chunks) update(c)
                digest()
            }
            return toHex(digest)
        }

        internal fun toHex(bytes: ByteArray): String = buildString(bytes.size * 2) {
            for (b in bytes) {
                // Byte is signed, so it is masked to 0..255 first. For example, -1 becomes 255,
                // which gives "ff", and 10 gives "0a", so every byte yields two characters.
                val v = b.toInt() and 0xFF
                append(HEX[v shr 4]); append(HEX[v and 0xF])
            }
        }
    }

    private fun failure(code: String, message: String) = FailureCodes.failure(code, message)
}
