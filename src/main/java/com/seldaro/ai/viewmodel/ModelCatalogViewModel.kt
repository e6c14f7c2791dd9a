package com.seldaro.ai.viewmodel

import com.seldaro.ai.engine.ModelDownloadState
import com.seldaro.ai.engine.ModelLifecycleState
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.ai.catalog.LicenseAcceptance
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.ai.catalog.ManagedInspection
import com.seldaro.ai.ai.catalog.ManagedModelSource
import com.seldaro.ai.ai.catalog.ManagedPullResult
import com.seldaro.ai.ai.catalog.ModelResolveResult
import com.seldaro.ai.ai.catalog.ModelSourceRegistry
import com.seldaro.ai.ai.catalog.PinCrossCheck
import com.seldaro.ai.ai.catalog.ResolvedDownload
import com.seldaro.ai.ai.catalog.toInstallRequest
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelResourcePolicy
import com.seldaro.ai.engine.ModelResourceVerdict
import com.seldaro.ai.platform.DiskSpaceProbe
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.MemoryProbe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Map the engine's download states onto the model lifecycle.
 */
private fun ModelDownloadState.toLifecycle(): ModelLifecycleState = when (this) {
    is ModelDownloadState.Idle -> ModelLifecycleState.Idle
    // Checking is reported as a download that has not progressed yet.
    is ModelDownloadState.Checking -> ModelLifecycleState.Downloading(
        progress = 0f, downloadedBytes = 0L, totalBytes = 0L, etaSec = -1L,
    )
    is ModelDownloadState.Downloading -> ModelLifecycleState.Downloading(
        progress = progress,
        downloadedBytes = downloadedBytes,
        totalBytes = totalBytes,
        etaSec = if (etaMs >= 0) etaMs / 1000 else -1L,
    )
    // Extracting and verifying both map to the Verifying lifecycle.
    is ModelDownloadState.Extracting -> ModelLifecycleState.Verifying
    is ModelDownloadState.Verifying -> ModelLifecycleState.Verifying
    is ModelDownloadState.Ready -> ModelLifecycleState.Installed
    is ModelDownloadState.Error -> ModelLifecycleState.Failed(message)
}

/**
 * ModelCatalogViewModel — привязка онлайн-каталога моделей к UI.
 *
 * Владеет поиском и resolve-сопрограммами по [ModelSourceRegistry],
 * лицензионным гейтом, проверкой ресурсов и жизненным циклом установки.
 * Всё состояние хранится в [MutableStateFlow].
 */
class ModelCatalogViewModel(
    private val registry: ModelSourceRegistry,
    private val installer: LocalModelManager,
    private val licenses: LicenseAcceptanceStore,
    val supportsGatedRepos: Boolean = false,
    private val diskProbe: DiskSpaceProbe = DiskSpaceProbe.Platform,
    private val memoryProbe: MemoryProbe = MemoryProbe.Platform,
    /** Каталог хранилища моделей для прогноза free-space; пустой = не проверять. */
    private val modelsDir: String = "",
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {

    // ── View-facing state ───────────────────────────────────────────────────

    /** Source-вкладка; curated- и managed-источники помечены. */
    data class CatalogTab(
        val id: String,
        val displayName: String,
        val curated: Boolean,
        val managed: Boolean,
    )

    private val _sources = MutableStateFlow<List<CatalogTab>>(emptyList())
    val sources: StateFlow<List<CatalogTab>> = _sources.asStateFlow()

    /**
     * "curated" is the same id that marks a tab as curated in refreshSources.
     */
    private val _activeSourceId = MutableStateFlow("curated")
    val activeSourceId: StateFlow<String> = _activeSourceId.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _taskFilter = MutableStateFlow<ModelTask?>(null)
    val taskFilter: StateFlow<ModelTask?> = _taskFilter.asStateFlow()

    /** Browse state: exactly one shape at a time. */
    sealed interface BrowseState {
        data object Idle : BrowseState
        data object Searching : BrowseState

        /** Ответ source'а без строк. */
        data class Empty(val query: String) : BrowseState
        data class Results(
            val rows: List<ModelCatalogEntry>,
            val sourceId: String,
            /** Номер последней загруженной страницы; LOAD MORE его увеличивает. */
            val page: Int,
            val endOfResults: Boolean = false,
            /** In-flight next-page fetch; loadMore no-ops while this is true. */
            val loadingMore: Boolean = false,
        ) : BrowseState

        data class Error(val message: String) : BrowseState
    }

    private val _browse = MutableStateFlow<BrowseState>(BrowseState.Idle)
    val browse: StateFlow<BrowseState> = _browse.asStateFlow()

    /** The release-picker modal's state; `null` = closed. */
    sealed interface SelectionState {
        /** The row the picker was opened for. */
        val entry: ModelCatalogEntry

        data class Resolving(override val entry: ModelCatalogEntry) : SelectionState

        /** Resolved download candidates; [chosenIndex] is the picked one. */
        data class Choices(
            override val entry: ModelCatalogEntry,
            val result: ModelResolveResult.Success,
            val chosenIndex: Int,
            val sourceId: String,
            /** Disk/RAM verdict for the chosen candidate, recomputed when the
             *  choice changes. */
            val verdict: ModelResourceVerdict,
        ) : SelectionState

        /** Refusal with its reason — nothing to install from here. */
        data class Rejected(override val entry: ModelCatalogEntry, val reason: String) : SelectionState

        data class Gated(
            override val entry: ModelCatalogEntry,
            val result: ModelResolveResult.Gated,
        ) : SelectionState

        data class Managed(
            override val entry: ModelCatalogEntry,
            val sourceId: String,
            val managerName: String,
            val inspection: ManagedInspection,
        ) : SelectionState
    }

    private val _selection = MutableStateFlow<SelectionState?>(null)
    val selection: StateFlow<SelectionState?> = _selection.asStateFlow()

    /** Pending license acceptance for the chosen file. */
    data class LicenseGate(
        val entry: ModelCatalogEntry,
        val candidate: ResolvedDownload,
        val license: ModelLicense,
        val rememberable: Boolean,
    )

    private val _licenseGate = MutableStateFlow<LicenseGate?>(null)
    val licenseGate: StateFlow<LicenseGate?> = _licenseGate.asStateFlow()

    /** Per-model install states, keyed by model id. */
    private val _installs = MutableStateFlow<Map<String, ModelLifecycleState>>(emptyMap())
    val installs: StateFlow<Map<String, ModelLifecycleState>> = _installs.asStateFlow()

    /**
     * Progress of a managed-source pull, keyed by the catalog row's id. Written
     * from [ManagedModelSource.pull]'s progress reports and kept apart from
     * [installs].
     */
    sealed interface ManagedPullState {
        data class Running(val message: String) : ManagedPullState
        data object Done : ManagedPullState
        data class Failed(val reason: String) : ManagedPullState
    }

    private val _managedPulls = MutableStateFlow<Map<String, ManagedPullState>>(emptyMap())
    val managedPulls: StateFlow<Map<String, ManagedPullState>> = _managedPulls.asStateFlow()

    // ── Internals ───────────────────────────────────────────────────────────

    private var searchJob: Job? = null
    private var resolveJob: Job? = null
    private var sourcesJob: Job? = null

    /** Query text behind the rows currently shown in [browse]. */
    private var searchedQuery = ""

    /** Синхронизировать [sources] с сейчас-доступными source'ами реестра. */
    fun refreshSources() {
        // Only the newest refresh may write sources and the active tab.
        sourcesJob?.cancel()
        sourcesJob = scope.launch {
            val available = registry.available()
            _sources.value = available.map { source ->
                CatalogTab(
                    id = source.id,
                    displayName = source.displayName,
                    curated = source.id == "curated",
                    managed = source is ManagedModelSource,
                )
            }
            // Активная вкладка исчезла → первая из доступных, иначе curated.
            if (_activeSourceId.value !in available.map { it.id }) {
                // With no sources available, the tab falls back to "curated" even though no such
                // tab exists.
                _activeSourceId.value = available.firstOrNull()?.id ?: "curated"
            }
        }
    }

    /** Выбрать source-вкладку. Смена отменяет in-flight поиск и resolve. */
    fun selectSource(sourceId: String) {
        // Re-selecting the active tab keeps the current results and selection.
        if (_activeSourceId.value == sourceId) return
        searchJob?.cancel()
        // Both jobs are cancelled so results from the old tab cannot land after the switch.
        resolveJob?.cancel()
        _activeSourceId.value = sourceId
        // Результаты старой вкладки не имеют смысла под новым source'ом.
        _selection.value = null
        _browse.value = BrowseState.Idle
    }

    fun onQueryChange(next: String) { _query.value = next }

    /** Фильтр по task; если поиск уже шёл, он перезапускается. */
    fun setTaskFilter(task: ModelTask?) {
        if (_taskFilter.value == task) return
        _taskFilter.value = task
        // Idle means no search has run yet. Setting the filter then only stores it for the next
        // search.
        if (_browse.value !is BrowseState.Idle) search()
    }

    /** Запустить поиск на вкладке [sourceId] (default = активная). Новый поиск
     *  отменяет предыдущий. */
    fun search(sourceId: String = _activeSourceId.value) {
        val source = registry.byId(sourceId) ?: run {
            _browse.value = BrowseState.Error("No model source '$sourceId' is registered.")
            return
        }
        // Searching an explicit source also makes it the active tab.
        _activeSourceId.value = sourceId
        // Searching is published before launch. A cancelled older search never writes its result.
        searchJob?.cancel()
        _browse.value = BrowseState.Searching
        searchJob = scope.launch {
            val q = _query.value
            val results = source.search(q, _taskFilter.value, 0)
            searchedQuery = q
            // An empty first page becomes Empty, not Results, so loadMore has nothing to extend.
            _browse.value = if (results.isEmpty()) {
                BrowseState.Empty(q)
            } else {
                BrowseState.Results(results, sourceId, page = 0)
            }
        }
    }

    /** LOAD MORE: fetch the next page for the current results. Single-flight:
     *  no-ops while `loadingMore` is set. */
    fun loadMore() {
        val current = _browse.value as? BrowseState.Results ?: return
        if (current.endOfResults || current.loadingMore) return
        val source = registry.byId(current.sourceId) ?: return
        searchJob?.cancel()
        // loadingMore is published before the coroutine starts, so a second tap returns early at
        // the single-flight check above.
        _browse.value = current.copy(loadingMore = true)
        searchJob = scope.launch {
            val page = source.search(searchedQuery, _taskFilter.value, current.page + 1)
            // Дедуп по id: следующая страница может повторить уже показанные строки.
            val seen = current.rows.mapTo(HashSet()) { it.id }
            // Built from the snapshot taken before launch. For example, rows a,b on page 0 plus
            // fetched b,c give a,b,c on page 1. An empty page marks endOfResults, and later LOAD
            // MORE taps then do nothing.
            _browse.value = current.copy(
                rows = current.rows + page.filter { it.id !in seen },
                page = current.page + 1,
                endOfResults = page.isEmpty(),
                loadingMore = false,
            )
        }
    }

    /** Открыть release-picker для [entry]: сначала Resolving, затем результат
     *  resolve. */
    fun select(entry: ModelCatalogEntry, sourceId: String = entry.sourceId) {
        val source = registry.byId(sourceId) ?: return
        // Cancelling first keeps a slower, earlier resolve from overwriting the newly opened row.
        resolveJob?.cancel()
        _selection.value = SelectionState.Resolving(entry)
        resolveJob = scope.launch {
            // Managed sources are only inspected; returning here means resolve is never called for them.
            if (source is ManagedModelSource) {
                _selection.value = SelectionState.Managed(
                    entry,
                    sourceId,
                    source.managerName,
                    source.inspect(entry),
                )
                return@launch
            }
            // Unsupported and Failed both become Rejected and carry the source's reason.
            when (val result = source.resolve(entry)) {
                is ModelResolveResult.Success -> {
                    // The selection starts on the recommended download, and its verdict is computed for
                    // that same candidate.
                    _selection.value = SelectionState.Choices(
                        entry,
                        result,
                        result.recommendedIndex,
                        sourceId,
                        verdictFor(result.recommended),
                    )
                }
                is ModelResolveResult.Gated ->
                    _selection.value = SelectionState.Gated(entry, result)
                is ModelResolveResult.Unsupported ->
                    _selection.value = SelectionState.Rejected(entry, result.reason)
                is ModelResolveResult.Failed ->
                    _selection.value = SelectionState.Rejected(entry, result.reason)
            }
        }
    }

    /** Выбрать candidate по индексу (в пределах списка) и пересчитать вердикт. */
    fun chooseCandidate(index: Int) {
        _selection.update { sel ->
            val choices = sel as? SelectionState.Choices ?: return@update sel
            // Out-of-range taps are pinned to the list: with 3 candidates, index 7 becomes 2 and
            // -1 becomes 0.
            val clamped = index.coerceIn(choices.result.candidates.indices)
            choices.copy(chosenIndex = clamped, verdict = verdictFor(choices.result.candidates[clamped]))
        }
    }

    fun dismissSelection() {
        // Cancelling the resolve keeps a late result from reopening the closed modal.
        resolveJob?.cancel()
        _selection.value = null
    }

    fun dismissLicenseGate() { _licenseGate.value = null }

    /** INSTALL выбранного candidate'а: отказ по ресурсам → Rejected; лицензия,
     *  требующая принятия → [licenseGate]. */
    fun requestInstall() {
        val choices = _selection.value as? SelectionState.Choices ?: return
        val candidate = choices.result.candidates[choices.chosenIndex]

        // Ресурсная проверка уже посчитана для выбранной строки; отказ → Rejected.
        choices.verdict.refusal?.let { reason ->
            setInstall(candidate.modelId, ModelLifecycleState.Failed(reason))
            _selection.value = SelectionState.Rejected(choices.entry, reason)
            return
        }

        // The install is dropped if the source is no longer registered.
        val source = registry.byId(choices.sourceId) ?: return
        scope.launch {
            // Honesty gate #1: a pin cross-check disagreement is a stop, not a warning.
            if (source.crossCheckPin(candidate) == PinCrossCheck.DISAGREE) {
                // The message names the file path, or the model id when the path is blank.
                _selection.value = SelectionState.Rejected(
                    choices.entry,
                    "Refusing ${candidate.filePath.ifBlank { candidate.modelId }}: the origin " +
                        "publishes two different SHA-256 values for it.",
                )
                return@launch
            }
            // Honesty gate #2: license wall, unless the license was already accepted.
            val license = choices.result.license
            if (license.requiresAcceptance && !licenses.isAccepted(candidate.modelId, license)) {
                // An UNKNOWN license is never recorded, so its answer is not remembered.
                _licenseGate.value = LicenseGate(choices.entry, candidate, license, license != ModelLicense.UNKNOWN)
                return@launch
            }
            startInstall(choices.entry, candidate, licenseAcceptedAtEpochMs = null)
        }
    }

    /** Принять лицензию из гейта и немедленно стартовать install. */
    fun acceptLicenseAndInstall() {
        val gate = _licenseGate.value ?: return
        // The gate is cleared before launching, so a repeated tap finds null above and does not
        // accept or install twice.
        _licenseGate.value = null
        scope.launch {
            val accepted = licenses.accept(
                gate.candidate.modelId, gate.license, gate.entry.sourceId, gate.entry.sourceUrl,
            )
            // The value returned by the store becomes licenseAcceptedAtEpochMs on the install
            // request.
            startInstall(gate.entry, gate.candidate, accepted)
        }
    }

    /** PULL a managed model: closes the modal at once; the row carries the
     *  progress via [managedPulls]. */
    fun pullManaged() {
        val sel = _selection.value as? SelectionState.Managed ?: return
        val source = registry.byId(sel.sourceId) as? ManagedModelSource ?: return
        val entry = sel.entry
        // The modal closes before the pull starts. Progress from here on is visible only through
        // managedPulls under the row id.
        _selection.value = null
        scope.launch {
            // Shown until the source's first progress report arrives.
            setManagedPull(entry.id, ManagedPullState.Running("Asking ${sel.managerName}…"))
            val result = source.pull(entry) { message ->
                setManagedPull(entry.id, ManagedPullState.Running(message))
            }
            setManagedPull(
                entry.id,
                when (result) {
                    is ManagedPullResult.Succeeded -> ManagedPullState.Done
                    is ManagedPullResult.Failed -> ManagedPullState.Failed(result.reason)
                },
            )
        }
    }

    /** Передать установку [LocalModelManager] и форвардить её прогресс в
     *  [installs]. */
    private suspend fun startInstall(
        entry: ModelCatalogEntry,
        candidate: ResolvedDownload,
        licenseAcceptedAtEpochMs: Long?,
    ) {
        // A candidate that cannot become an install request is recorded as Failed and nothing is
        // downloaded.
        val request = runCatching {
            candidate.toInstallRequest(entry, licenseAcceptedAtEpochMs, entry.task)
        }.getOrElse { cause ->
            setInstall(candidate.modelId, ModelLifecycleState.Failed(cause.message ?: "Not installable."))
            return
        }
        // Published before the installer emits anything, so the row shows a download at zero
        // progress at once.
        setInstall(candidate.modelId, ModelLifecycleState.Downloading(0f, 0L, 0L, -1L))

        // runCatching also catches CancellationException. If close() or a cancellation stops the
        // download, the row ends as Failed with the "Install cancelled." fallback instead of
        // staying in a download state.
        runCatching {
            installer.install(request).collect { state: ModelDownloadState ->
                setInstall(candidate.modelId, state.toLifecycle())
            }
        }.onFailure { cause ->
            Logger.w(TAG, "install of ${candidate.modelId} ended: ${cause.message}")
            setInstall(candidate.modelId, ModelLifecycleState.Failed(cause.message ?: "Install cancelled."))
        }
    }

    /**
     * Проверка ресурсов для файла: disk — free-space в [modelsDir] (пустой путь
     * → не проверяется), RAM — общий объём памяти устройства.
     */
    private fun verdictFor(candidate: ResolvedDownload): ModelResourceVerdict =
        ModelResourcePolicy.check(
            label = candidate.filePath.ifBlank { candidate.modelId },
            requiredBytes = candidate.sizeBytes,
            minRamGB = candidate.estimatedMinRamGB,
            freeDiskBytes = if (modelsDir.isBlank()) null else diskProbe.freeBytesAt(modelsDir),
            totalRamBytes = memoryProbe.totalBytes(),
        )

    /** Single optimistic producer для map [installs]. */
    private fun setInstall(modelId: String, state: ModelLifecycleState) {
        // update retries on contention, so installs writing from different coroutines never drop
        // each other's entries. The last write for a model id wins.
        _installs.update { it + (modelId to state) }
    }

    private fun setManagedPull(rowId: String, state: ManagedPullState) {
        _managedPulls.update { it + (rowId to state) }
    }

    /** License-acceptance ledger snapshot. */
    suspend fun licenseAudit(): List<LicenseAcceptance> = licenses.all()

    /** Отменить всё; после этого не переиспользовать. */
    fun close() { scope.cancel() }

    private companion object {
        const val TAG = "ModelCatalogViewModel"
    }
}
