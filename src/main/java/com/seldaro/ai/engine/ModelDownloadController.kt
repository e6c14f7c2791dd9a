package com.seldaro.ai.engine

import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.platform.DiskSpaceProbe
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.MemoryProbe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Drives a local model's install lifecycle from a UI surface: start, observe,
 * cancel, delete — against the [LocalModelManager] facade.
 *
 * Every admitted download checks for an existing in-flight job on the same id
 * (`jobs` map under a mutex) and short-circuits if one's already running, so a
 * second concurrent download of the same weights cannot start.
 *
 * Before a download is admitted, the model's size and declared
 * [com.seldaro.ai.ai.ModelCatalogEntry.minRamGB] are checked against the host's
 * free disk and [MemoryProbe] total; an impossible download is refused and a
 * tight one carries a warning.
 */
class ModelDownloadController(
    private val manager: LocalModelManager,
    private val licenses: LicenseAcceptanceStore? = null,
    private val diskProbe: DiskSpaceProbe = DiskSpaceProbe.Platform,
    private val memoryProbe: MemoryProbe = MemoryProbe.Platform,
    private val modelsDir: String = "",
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val tag = "ModelDownloadController"

    /**
     * Live lifecycle state per model id. UI observes this directly.
     * Stays empty for ids we've never heard of — see [stateOf] for the
     * defaulting behaviour.
     */
    private val _states = MutableStateFlow<Map<String, ModelLifecycleState>>(emptyMap())
    val states: StateFlow<Map<String, ModelLifecycleState>> = _states.asStateFlow()

    /**
     * Set of model ids we believe are installed and ready to load.
     * Refreshed from the manager on [refreshInstalled] and after each
     * successful download.
     */
    private val _installed = MutableStateFlow<Set<String>>(emptySet())
    val installed: StateFlow<Set<String>> = _installed.asStateFlow()

    /**
     * Models the user has asked to download whose licence requires
     * acceptance that hasn't been recorded yet. The UI shows [licenseGates]
     * as a modal queue and only kicks off the actual download once the user
     * has confirmed.
     */
    private val _licenseGates = MutableStateFlow<List<ModelLicenseGate>>(emptyList())
    val licenseGates: StateFlow<List<ModelLicenseGate>> = _licenseGates.asStateFlow()

    /**
     * Per-model resource warning — populated when the user starts a download
     * for a model whose disk/RAM projection came back near the limit. The UI
     * shows this as a non-blocking banner.
     */
    private val _warnings = MutableStateFlow<Map<String, String>>(emptyMap())
    val warnings: StateFlow<Map<String, String>> = _warnings.asStateFlow()

    /** Active download jobs keyed by model id; the "one at a time" lock. */
    private val jobs: MutableMap<String, Job> = mutableMapOf()
    private val jobsMutex = Mutex()

    init {
        // Pre-populate the installed set on construction.
        if (manager.isSupported) {
            // This refresh is asynchronous, so `installed` may be empty for a short time after
            // construction.
            scope.launch { refreshInstalled() }
        }
    }

    /** Returns whether local-model downloads are supported at all. UI uses this for the disabled-state. */
    val isSupported: Boolean get() = manager.isSupported

    /** The [WeightFormat]s the underlying download manager can actually install on this platform. */
    val supportedWeightFormats: Set<WeightFormat> get() = manager.supportedWeightFormats

    /** Returns the current lifecycle state for [modelId], defaulting to [ModelLifecycleState.Idle]. */
    fun stateOf(modelId: String): ModelLifecycleState =
        _states.value[modelId] ?: ModelLifecycleState.Idle

    /**
     * Begins downloading [modelId]. Allowed transitions:
     *  - [ModelLifecycleState.Idle] / Failed / Installed → Downloading
     *  - In-flight job exists for the same modelId → ignored (one-at-a-time)
     *
     * When the platform doesn't support local models we surface an explicit
     * failure so the UI shows a sensible message instead of a silent state lock.
     */
    fun start(modelId: String) {
        // The Failed state is set synchronously. Nothing is launched on unsupported platforms.
        if (!manager.isSupported) {
            updateState(
                modelId,
                ModelLifecycleState.Failed(
                    reason = "Local model inference isn't supported on this platform.",
                ),
            )
            return
        }
        // The licence gate fires before the download is admitted. If the
        // catalog entry is gated and the user hasn't yet accepted, we
        // enqueue the gate and stop here; [acceptLicense] resumes.
        scope.launch { admitAndDownload(modelId, licenseAlreadyCleared = false) }
    }

    /**
     * Records the user's licence acceptance for [modelId] then starts the
     * download. UI calls this from the licence-gate modal once the user
     * has read + agreed; the gate entry is removed as part of this call.
     */
    fun acceptLicense(modelId: String) {
        val gate = _licenseGates.value.firstOrNull { it.entry.id == modelId } ?: return
        // The gate is dropped before the coroutine starts. A repeated call then finds no gate and
        // returns at the line above without recording twice.
        dropGate(modelId)
        scope.launch {
            // Best-effort record of the acceptance — a failure is logged
            // and the download proceeds anyway.
            val store = licenses
            if (store != null) {
                try {
                    store.accept(
                        modelId = modelId,
                        license = gate.license,
                        sourceId = gate.entry.sourceId,
                        sourceUrl = gate.entry.sourceUrl,
                    )
                } catch (e: Throwable) {
                    Logger.w(tag, "could not record acceptance for $modelId: ${e.message}")
                }
            }
            // Passing `true` skips the store lookup, so a failed `accept` above cannot raise the
            // same gate again.
            admitAndDownload(modelId, licenseAlreadyCleared = true)
        }
    }

    /** User declined the licence — just remove the gate. */
    fun declineLicense(modelId: String) = dropGate(modelId)

    /**
     * Cancels an in-flight download, if there is one, and resets the
     * model's state to [ModelLifecycleState.Idle].
     */
    fun cancel(modelId: String) {
        // A pending licence gate is also a cancellable state: drop the
        // gate so the queue clears, and fall through so any active job
        // is also torn down.
        dropGate(modelId)
        scope.launch {
            // Cancelling and removing happen under the same lock that `admitAndDownload` uses to
            // register jobs.
            jobsMutex.withLock {
                jobs[modelId]?.cancel()
                jobs.remove(modelId)
            }
            // Idle is written after the cancel request, so the final state is not guaranteed to be
            // Idle if the cancelled job writes its own state later.
            updateState(modelId, ModelLifecycleState.Idle)
        }
    }

    /**
     * Removes the installed model from disk and updates the installed set.
     * A failed removal is logged and the state still ends up Idle.
     */
    fun delete(modelId: String) {
        scope.launch {
            // Drop any pending job before we touch the filesystem so a
            // cancelled download can't recreate the dir we're deleting.
            this@ModelDownloadController.cancel(modelId)
            // A failed removal is only logged, and the state below is still reset.
            runCatching { manager.remove(modelId) }
                .onFailure { Logger.w(tag, "delete($modelId) failed: ${it.message}", it) }
            updateState(modelId, ModelLifecycleState.Idle)
            // Clear any stale resource warning — the user just made room.
            setWarning(modelId, null)
            refreshInstalled()
        }
    }

    /** Reads the host's available disk + total RAM so the UI can render them. */
    fun hostResources(): HostResources = HostResources(
        freeDiskBytes = diskProbe.freeBytesAt(modelsDir),
        totalRamBytes = memoryProbe.totalBytes(),
    )

    /**
     * Convenience: kick off the catalog's default model and return its id.
     *
     * Returns `null` without starting anything when the platform doesn't
     * support on-device inference.
     */
    fun startDefault(): String? {
        if (!manager.isSupported) return null
        val id = LocalModelCatalog.default.id
        start(id)
        return id
    }

    /**
     * Downloads the **Seldaro Tiny Stack** from the catalog. Already-installed
     * members are skipped; in-flight members aren't restarted; members whose
     * weight format the manager can't install are left out. Returns the ids
     * actually queued for download.
     *
     * One resource verdict covers the whole stack so the warning the UI
     * shows reflects what's really about to land on disk. Safe to call
     * repeatedly — it only queues what isn't installed yet.
     */
    fun installTinyStack(): List<String> {
        if (!manager.isSupported) return emptyList()
        val queued = LocalModelCatalog.TINY_STACK
            .filter { entry ->
                val current = _states.value[entry.id]
                // This reads state without `jobsMutex`. A member that starts in between is still
                // held to one job per id by `admitAndDownload`.
                val inFlight = current is ModelLifecycleState.Downloading ||
                    current is ModelLifecycleState.Verifying
                // Only queue members whose weight format (derived from the
                // first download URL) the manager can install.
                val format = WeightFormat.fromUrl(entry.downloadUrls.firstOrNull() ?: "")
                // A member with no URL, or a URL with no recognised format, counts as installable.
                val installable = format == null ||
                    format in manager.supportedWeightFormats
                entry.id !in _installed.value && !inFlight && installable
            }
        // Needed before `maxOf` below, which throws on an empty list.
        if (queued.isEmpty()) return emptyList()

        // One resource verdict for the whole stack: total disk, and the
        // biggest RAM floor among the members we're about to pull.
        val verdict = ModelResourcePolicy.check(
            label = "the Seldaro Tiny Stack (${queued.size} models)",
            requiredBytes = queued.sumOf { it.sizeBytes },
            minRamGB = queued.maxOf { it.minRamGB },
            freeDiskBytes = diskProbe.freeBytesAt(modelsDir),
            totalRamBytes = memoryProbe.totalBytes(),
        )
        // A refusal fails every queued member and starts none of them. The stack is not partially
        // installed.
        verdict.refusal?.let { refusal ->
            queued.forEach { updateState(it.id, ModelLifecycleState.Failed(refusal)) }
            return emptyList()
        }
        queued.forEach { setWarning(it.id, verdict.warning) }

        // Each `start` still runs its own per-model licence and resource checks in
        // `admitAndDownload`.
        queued.forEach { start(it.id) }
        return queued.map { it.id }
    }

    /**
     * Applies the settings [AutoDownloadMode].
     *
     * - [AutoDownloadMode.OFF] → no-op; weights are only fetched by an
     *   explicit in-app action.
     * - Any other mode → [installTinyStack].
     *
     * Returns the ids queued for download (empty for
     * [AutoDownloadMode.OFF]). Already-installed members are skipped.
     */
    fun applyMode(mode: AutoDownloadMode): List<String> =
        if (mode == AutoDownloadMode.OFF) emptyList() else installTinyStack()

    /**
     * Picks the best model for [task] from the catalog and kicks off a
     * download if it isn't installed and isn't already in flight.
     *
     * Returns the chosen id when the download was actually queued, or `null` when:
     *  - the platform doesn't support on-device inference, OR
     *  - the catalog has no model for that task, OR
     *  - the chosen model is already installed, OR
     *  - the chosen model is already in flight (idempotent).
     *
     * The download still flows through [start] so all licence / resource /
     * one-download-per-id guarantees apply.
     */
    fun installForTask(task: ModelTask): String? {
        if (!manager.isSupported) return null
        val entry = LocalModelCatalog.bestFor(
            task = task,
            installedIds = _installed.value,
        ) ?: return null
        // Skip when already installed — caller can use the existing weights.
        if (entry.id in _installed.value) return null
        // One-download-per-id: if that exact model is already downloading,
        // treat the request as idempotent rather than queueing a second one.
        val current = _states.value[entry.id]
        if (current is ModelLifecycleState.Downloading ||
            current is ModelLifecycleState.Verifying
        ) return null
        start(entry.id)
        return entry.id
    }

    /** Refreshes the [installed] set from disk. */
    suspend fun refreshInstalled() {
        if (!manager.isSupported) {
            // On unsupported platforms the set is always empty, whatever is on disk.
            _installed.value = emptySet()
            return
        }
        runCatching { manager.installedModels() }
            .onSuccess { records ->
                _installed.value = records.map { it.id }.toSet()
                // Mirror the disk truth into our state map so any model
                // already on disk renders as Installed, unless it's
                // currently being downloaded or verified.
                records.forEach { rec ->
                    if (_states.value[rec.id] !is ModelLifecycleState.Downloading &&
                        _states.value[rec.id] !is ModelLifecycleState.Verifying
                    ) {
                        updateState(rec.id, ModelLifecycleState.Installed)
                    }
                }
            }
            .onFailure { Logger.w(tag, "refreshInstalled failed: ${it.message}", it) }
    }

    /**
     * Adapts the public catalog + states into a list the UI can render
     * directly. Each row carries both the entry and its current state.
     */
    fun catalogRows(): List<CatalogRow> {
        val states = _states.value
        val installed = _installed.value
        return LocalModelCatalog.all.map { entry ->
            val state = states[entry.id] ?: if (entry.id in installed) {
                ModelLifecycleState.Installed
            } else {
                ModelLifecycleState.Idle
            }
            CatalogRow(
                entry = entry,
                state = state,
                isInstalled = entry.id in installed,
            )
        }
    }

    /** Cancels the underlying scope, including any in-flight downloads. */
    fun close() {
        // After this, every `launch` on the scope is cancelled immediately, so the controller
        // cannot start downloads again.
        scope.cancel()
    }

    // ── Internals ──────────────────────────────────────────────────────

    /**
     * Single admit-and-download entry point used by [start] and
     * [acceptLicense] — runs the licence + resource gates, then enqueues
     * the actual download. One-download-per-id is enforced under
     * [jobsMutex] right where the job is created, so two concurrent callers
     * cannot both admit themselves.
     */
    private suspend fun admitAndDownload(modelId: String, licenseAlreadyCleared: Boolean) {
        val entry = LocalModelCatalog.findById(modelId)
        // Ids missing from the catalog skip both the licence gate and the resource check and go
        // straight to the one-job-per-id lock.
        if (entry != null) {
            // Only the caller that has already recorded the user's acceptance passes `true`. Every
            // other caller consults the store.
            if (!licenseAlreadyCleared && !isLicenseCleared(entry)) {
                raiseGate(entry)
                return
            }
            // Resource guard — refuse when impossible, warn when tight.
            val verdict = ModelResourcePolicy.check(
                label = entry.displayName,
                requiredBytes = entry.sizeBytes,
                minRamGB = entry.minRamGB,
                freeDiskBytes = diskProbe.freeBytesAt(modelsDir),
                totalRamBytes = memoryProbe.totalBytes(),
            )
            verdict.refusal?.let { refusal ->
                Logger.w(tag, "refusing $modelId: insufficient disk")
                updateState(modelId, ModelLifecycleState.Failed(refusal))
                return
            }
            // A null warning removes any earlier warning for this id, so a download that now fits
            // clears a stale banner.
            setWarning(modelId, verdict.warning)
        }
        // One-download-per-id check: hold the mutex across "is there an
        // active job" + create-and-register. This blocks two concurrent
        // callers from racing through the same window and both creating
        // a job.
        jobsMutex.withLock {
            val active = jobs[modelId]
            // A job that has finished but is still in the map does not block a new download. Only
            // a job that is still active counts as in flight.
            if (active != null && active.isActive) {
                Logger.d(tag, "start($modelId) — already in flight, ignoring")
                return
            }
            // `launch` only schedules `runDownload`, so the lock is not held for the download. The
            // job's own cleanup waits on this same mutex.
            val job = scope.launch { runDownload(modelId) }
            jobs[modelId] = job
        }
    }

    /**
     * Reads the per-id licence acceptance state. Defaults to *cleared* for
     * `requiresAcceptance == false`, and asks the acceptance store for gated
     * entries. A missing store, or a failed lookup, is treated as
     * "not accepted yet" so the gate still fires.
     */
    private suspend fun isLicenseCleared(entry: ModelCatalogEntry): Boolean {
        if (!entry.license.requiresAcceptance) return true
        // Without a store, a licence that requires acceptance can never be cleared here. Only
        // `acceptLicense` gets past the gate.
        val store = licenses ?: return false
        // A thrown lookup counts as not accepted, so the gate still fires.
        return runCatching { store.isAccepted(entry.id, entry.license) }
            .getOrElse { e ->
                Logger.w(tag, "licence lookup for ${entry.id} failed: ${e.message}")
                false
            }
    }

    private fun raiseGate(entry: ModelCatalogEntry) {
        val gate = ModelLicenseGate(
            entry = entry,
            license = entry.license,
            rememberable = entry.license != ModelLicense.UNKNOWN,
        )
        // Raising a gate for an id that is already queued keeps the existing entry, so repeated
        // `start` calls queue one modal.
        _licenseGates.update { current ->
            if (current.any { it.entry.id == entry.id }) current else current + gate
        }
    }

    private fun dropGate(modelId: String) {
        _licenseGates.update { current -> current.filterNot { it.entry.id == modelId } }
    }

    internal fun setWarning(modelId: String, message: String?) {
        _warnings.update { current ->
            if (message == null) current - modelId else current + (modelId to message)
        }
    }

    /** The actual collector loop that drives one download end-to-end. */
    private suspend fun runDownload(modelId: String) {
        // Shows Downloading with zero progress and an unknown (-1) ETA before the manager emits
        // its first event.
        updateState(modelId, ModelLifecycleState.Downloading(0f, 0, 0, -1))
        // `runCatching` also catches the exception thrown when the job is cancelled, so a
        // cancelled download can be recorded as Failed here.
        runCatching {
            manager.download(modelId).collect { state ->
                when (state) {
                    is ModelDownloadState.Idle -> updateState(modelId, ModelLifecycleState.Idle)
                    is ModelDownloadState.Checking ->
                        updateState(modelId, ModelLifecycleState.Downloading(0f, 0, 0, -1))
                    is ModelDownloadState.Downloading -> {
                        // Converts the manager's milliseconds to whole seconds by integer
                        // division, e.g. 12_500 ms becomes 12. Any negative ETA means "unknown"
                        // and is mapped to -1.
                        val etaMs = if (state.etaMs >= 0) state.etaMs / 1000 else -1
                        updateState(
                            modelId,
                            ModelLifecycleState.Downloading(
                                progress = state.progress,
                                downloadedBytes = state.downloadedBytes,
                                totalBytes = state.totalBytes,
                                etaSec = etaMs,
                            ),
                        )
                    }
                    is ModelDownloadState.Extracting ->
                        updateState(modelId, ModelLifecycleState.Verifying)
                    is ModelDownloadState.Verifying ->
                        updateState(modelId, ModelLifecycleState.Verifying)
                    is ModelDownloadState.Ready -> {
                        // Installed is set before the refresh, so `refreshInstalled` leaves this
                        // state alone and only updates the installed set.
                        updateState(modelId, ModelLifecycleState.Installed)
                        // Refresh installed set so other surfaces pick up
                        // the new model immediately.
                        refreshInstalled()
                    }
                    is ModelDownloadState.Error ->
                        updateState(modelId, ModelLifecycleState.Failed(state.message))
                }
            }
        }.onFailure { e ->
            updateState(modelId, ModelLifecycleState.Failed(e.message ?: "Download cancelled."))
        }
        // Clears the registration on every exit path, whether success, error or failure, so a
        // later `start` for the same id can be admitted again.
        jobsMutex.withLock { jobs.remove(modelId) }
    }

    internal fun updateState(modelId: String, state: ModelLifecycleState) {
        // Copies the map and replaces one key inside `update`, so a compare-and-set retry keeps
        // concurrent writes for other model ids instead of overwriting them.
        _states.update { current -> current.toMutableMap().apply { put(modelId, state) } }
    }

    data class CatalogRow(
        val entry: ModelCatalogEntry,
        val state: ModelLifecycleState,
        val isInstalled: Boolean,
    )

    /**
     * Live "host" resources the UI uses to render the resource-guard
     * warning copy. Values are nullable — a platform without the matching
     * probe reports `null` and the UI degrades to no observed value.
     */
    data class HostResources(
        val freeDiskBytes: Long?,
        val totalRamBytes: Long?,
    )
}
