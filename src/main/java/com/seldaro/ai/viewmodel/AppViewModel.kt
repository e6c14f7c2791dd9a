package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.russhwolf.settings.Settings
import com.seldaro.ai.common.Constants
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.indexer.IndexStalenessRegistry
import com.seldaro.ai.indexer.LearnFromPr
import com.seldaro.ai.indexer.LearnFromPrScheduler
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.FileWatcher
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.workspace.WorkspaceState
import kotlin.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import com.seldaro.ai.indexer.detectChangedPaths
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * Central ViewModel of the app.
 * Manages indexed directories, indexing state, and database statistics.
 */
class AppViewModel(
    private val repository: AppDataRepository,
    private val fileIndexer: FileIndexer,
    private val fileSystem: FileSystem,
    private val fileWatcher: FileWatcher,
    /**
     * Optional Learn from PR flow. When non-null, the settings toggle
     * [learnFromPrEnabled] gates whether the periodic scheduler runs.
     */
    private val learnFromPr: LearnFromPr? = null,
    /** Optional Settings persistence for the Learn from PR and auto-reindex toggles. */
    private val settings: Settings? = null,
    private val workspaceState: WorkspaceState? = null,
    /** Registry tracking whether the index is fresh, reconciling or failed. */
    private val stalenessRegistry: IndexStalenessRegistry = IndexStalenessRegistry.shared,
) : ViewModel() {

    private var learnFromPrScheduler: LearnFromPrScheduler? = null

    private val _directories = MutableStateFlow<List<IndexedDirectory>>(emptyList())
    val directories: StateFlow<List<IndexedDirectory>> = _directories.asStateFlow()

    /**
     * Without workspaceState this is a constant null flow, so activeDirectory and
     * activeDirectoryId stay null.
     */
    val activeProjectPath: StateFlow<String?> =
        workspaceState?.activeProjectPath ?: MutableStateFlow<String?>(null).asStateFlow()

    /** The indexed directory matching the active project path (if any). */
    val activeDirectory: StateFlow<IndexedDirectory?> = combine(_directories, activeProjectPath) { dirs, activePath ->
        if (activePath == null) return@combine null
        // Among the registered roots that contain the active path, the longest path wins, so a
        // nested root beats its parent. For example, with roots /a and /a/b and active path
        // /a/b/c, /a/b is chosen.
        dirs.filter { Constants.isPathUnder(activePath, it.path) }.maxByOrNull { it.path.length }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val activeDirectoryId: StateFlow<Long?> =
        activeDirectory.map { it?.id }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _addProjectRequested = MutableStateFlow(false)
    val addProjectRequested: StateFlow<Boolean> = _addProjectRequested.asStateFlow()

    /**
     * Without workspaceState this does nothing.
     */
    fun scopeToProject(path: String) {
        workspaceState?.openProject(path)
    }

    fun scopeToAllProjects() {
        workspaceState?.clear()
    }

    /**
     * A one-shot flag: the UI reads it, then calls consumeAddProjectRequest to reset it.
     */
    fun requestAddProject() {
        _addProjectRequested.value = true
    }

    fun consumeAddProjectRequest() {
        _addProjectRequested.value = false
    }

    private val _totalFileCount = MutableStateFlow(0L)
    val totalFileCount: StateFlow<Long> = _totalFileCount.asStateFlow()

    private val _totalSymbolCount = MutableStateFlow(0L)
    val totalSymbolCount: StateFlow<Long> = _totalSymbolCount.asStateFlow()

    private val _totalChunkCount = MutableStateFlow(0L)
    val totalChunkCount: StateFlow<Long> = _totalChunkCount.asStateFlow()

    private val _isIndexing = MutableStateFlow(false)
    val isIndexing: StateFlow<Boolean> = _isIndexing.asStateFlow()

    /** Wall-clock start ms of the active indexing pass, for the live
     *  "Indexing… Xs" elapsed readout. 0 means not indexing.
     *  Cleared when `setIndexing(false)` runs. */
    private val _indexingStartedAtMs = MutableStateFlow(0L)
    val indexingStartedAtMs: StateFlow<Long> = _indexingStartedAtMs.asStateFlow()

    private fun setIndexing(active: Boolean) {
        if (active) {
            // A repeated setIndexing(true) keeps the original start time, so the elapsed readout
            // does not restart mid-run.
            if (_isIndexing.value.not()) {
                _indexingStartedAtMs.value = Clock.System.now().toEpochMilliseconds()
            }
        } else {
            // Zero marks "not indexing" for the elapsed readout.
            _indexingStartedAtMs.value = 0L
        }
        _isIndexing.value = active
    }

    private val _indexProgress = MutableStateFlow(0f)
    val indexProgress: StateFlow<Float> = _indexProgress.asStateFlow()

    private val _indexStatus = MutableStateFlow("")
    val indexStatus: StateFlow<String> = _indexStatus.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // ----- Job completion observables -----

    /** Name of the file currently being indexed (null when idle). */
    private val _indexingCurrentFile = MutableStateFlow<String?>(null)
    val indexingCurrentFile: StateFlow<String?> = _indexingCurrentFile.asStateFlow()

    /** Number of files processed so far in the current run. */
    private val _indexingFilesProcessed = MutableStateFlow(0)
    val indexingFilesProcessed: StateFlow<Int> = _indexingFilesProcessed.asStateFlow()

    /** Total number of files queued for the current run. */
    private val _indexingFilesTotal = MutableStateFlow(0)
    val indexingFilesTotal: StateFlow<Int> = _indexingFilesTotal.asStateFlow()

    /** Progress expressed as a 0..100 percentage. */
    val indexingProgressPercent: StateFlow<Float> =
        combine(_indexingFilesProcessed, _indexingFilesTotal) { processed, total ->
            if (total == 0) 0f else (processed.toFloat() / total.toFloat()) * 100f
        }.stateIn(viewModelScope, SharingStarted.Eagerly, 0f)

    /** Rolling throughput while indexing, in files per second. */
    private val _indexingFilesPerSecond = MutableStateFlow(0f)
    val indexingFilesPerSecond: StateFlow<Float> = _indexingFilesPerSecond.asStateFlow()

    /** Epoch ms of the most recent successful index run; null = never. */
    private val _lastIndexedAt = MutableStateFlow<Long?>(null)
    val lastIndexedAt: StateFlow<Long?> = _lastIndexedAt.asStateFlow()

    /** Breakdown of indexed symbols by language/source type. */
    private val _symbolsByLanguage = MutableStateFlow<Map<String, Int>>(emptyMap())
    val symbolsByLanguage: StateFlow<Map<String, Int>> = _symbolsByLanguage.asStateFlow()

    /** Live auto-reindex on file save: defaults to on when the file watcher is supported. */
    private val _autoReindexEnabled = MutableStateFlow(
        settings?.getBoolean(PREF_AUTO_REINDEX_ENABLED, fileWatcher.isSupported) ?: fileWatcher.isSupported,
    )
    val autoReindexEnabled: StateFlow<Boolean> = _autoReindexEnabled.asStateFlow()

    /** Epoch ms of the last auto-reindex run by the watcher; null = never. */
    private val _autoReindexLastRunAt = MutableStateFlow<Long?>(null)
    val autoReindexLastRunAt: StateFlow<Long?> = _autoReindexLastRunAt.asStateFlow()

    /**
     * Distinct file paths changed since the last auto-reindex run that have
     * not yet been flushed. Reset when a flush takes the pending set; paths
     * re-queued because indexing is already in progress count again.
     */
    private val _autoReindexPending = MutableStateFlow(0)
    val autoReindexPending: StateFlow<Int> = _autoReindexPending.asStateFlow()

    /**
     * True while the startup catch-up reconciliation is reindexing changes
     * that happened while the app was closed.
     */
    private val _startupCatchUpRunning = MutableStateFlow(false)
    val startupCatchUpRunning: StateFlow<Boolean> = _startupCatchUpRunning.asStateFlow()

    /** Total changed files queued by the startup catch-up. */
    private val _startupCatchUpFilesTotal = MutableStateFlow(0)
    val startupCatchUpFilesTotal: StateFlow<Int> = _startupCatchUpFilesTotal.asStateFlow()

    /** How many startup catch-up files have been processed so far. */
    private val _startupCatchUpFilesProcessed = MutableStateFlow(0)
    val startupCatchUpFilesProcessed: StateFlow<Int> = _startupCatchUpFilesProcessed.asStateFlow()

    /**
     * Emits the outcome of every requested reindex. Hot — only collectors
     * subscribed at emit time see the event.
     */
    private val _reindexResults = MutableSharedFlow<ReindexResult>(
        extraBufferCapacity = 8,
    )
    val reindexResults: SharedFlow<ReindexResult> = _reindexResults.asSharedFlow()

    /** Currently-watched roots. */
    private var currentRoots: Set<String> = emptySet()

    /** Distinct absolute file paths changed since the last flushed run. */
    private val pendingPaths = LinkedHashSet<String>()
    private val pendingMutex = Mutex()

    /** Delay after the last change before flush, in ms. */
    private val debounceMs: Long = 30_000L

    /** Upper bound on one debounce-and-flush pass before it is aborted. */
    private val maxIndexTimeMs: Long = MAX_INDEX_TIME_MS

    /**
     * The pending debounce+flush coroutine, or null when no flush is
     * scheduled. A fresh file change cancels and replaces this job so the
     * window slides forward.
     */
    private var autoReindexJob: Job? = null

    private var autoReindexStarted = false

    private val _learnFromPrEnabled = MutableStateFlow(
        settings?.getBoolean(PREF_LEARN_FROM_PR_ENABLED, false) ?: false
    )
    val learnFromPrEnabled: StateFlow<Boolean> = _learnFromPrEnabled.asStateFlow()

    init {
        refreshStats()
        // Reconcile the index against disk on startup so files changed while
        // the app was closed are caught up. This runs in the background and
        // does not block the user from interacting with the UI.
        if (fileWatcher.isSupported) {
            // Catch-up is launched, not awaited, so init returns before any disk diff runs.
            startupCatchUpReconcile()
        } else {
            // No watcher means there is nothing to reconcile; treat the
            // index as fresh immediately.
            stalenessRegistry.markFresh(Clock.System.now().toEpochMilliseconds())
        }
        // Both checks are needed: a persisted true on a platform without a watcher must not start
        // it.
        if (fileWatcher.isSupported && _autoReindexEnabled.value) {
            startAutoReindex()
        }

        if (_learnFromPrEnabled.value) {
            startLearnFromPr()
        }
    }

    /**
     * Opt-in toggle for Learn from PR. Off by default.
     */
    fun setLearnFromPrEnabled(enabled: Boolean) {
        _learnFromPrEnabled.value = enabled
        // Persisted before starting, so the stored value matches the toggle even if start throws.
        settings?.putBoolean(PREF_LEARN_FROM_PR_ENABLED, enabled)
        if (enabled) startLearnFromPr() else stopLearnFromPr()
    }

    private fun startLearnFromPr() {
        // Without a learnFromPr instance the toggle is still persisted, but nothing is scheduled.
        val flow = learnFromPr ?: return
        // The scheduler is created once and reused across toggles, so stop and start act on the
        // same instance.
        val scheduler = learnFromPrScheduler ?: LearnFromPrScheduler(flow).also { learnFromPrScheduler = it }
        scheduler.start(viewModelScope)
    }

    private fun stopLearnFromPr() {
        learnFromPrScheduler?.stop()
    }

    private fun startAutoReindex() {
        // The flag is never cleared, so disabling leaves both collectors alive and re-enabling
        // does not launch duplicates.
        if (autoReindexStarted) return
        autoReindexStarted = true
        viewModelScope.launch {
            fileWatcher.changes.collect { changed ->
                // Accumulate every changed path into a pending set and
                // (re)start the debounce+flush window; a fresh event in the
                // window slides it forward so a whole burst triggers one
                // reindex with the complete pending set.
                pendingMutex.withLock {
                    pendingPaths += changed
                    _autoReindexPending.value = pendingPaths.size
                }
                // Cancelling and relaunching is what slides the window. A burst of saves 10 s
                // apart flushes once, 30 s after the last save.
                autoReindexJob?.cancel()
                autoReindexJob = viewModelScope.launch {
                    debounceAndFlush()
                }
            }
        }
        // A directory added or removed while the watcher is running must
        // be reflected immediately — a new root starts watching, one that
        // is gone stops.
        viewModelScope.launch {
            directories.collect { dirs ->
                if (!_autoReindexEnabled.value) return@collect
                val paths = dirs.asSequence().map { it.path }.toSet()
                // A refresh that yields the same root set would otherwise restart the watcher for
                // nothing.
                if (paths == currentRoots) return@collect
                // Stop before start so only the new roots are watched. runCatching keeps a watcher
                // failure from ending this collector.
                runCatching { fileWatcher.stop() }
                if (paths.isNotEmpty()) {
                    runCatching { fileWatcher.start(paths) }
                }
                // This is recorded even if start failed, so the same root set is not retried until
                // it changes.
                currentRoots = paths
            }
        }
    }

    /**
     * Waits [debounceMs] (twice if indexing is in progress), then reindexes
     * the pending paths under each indexed root. Paths of roots whose lock
     * is held by another run are re-queued and a fresh flush is scheduled,
     * so changes are not lost. The whole pass is bounded by
     * [maxIndexTimeMs]; on timeout it is aborted and the indexing state is
     * reset.
     */
    private suspend fun debounceAndFlush() {
        // Marks the lock as this pass's own, so the timeout path never releases another run's.
        val owner = Any()
        try {
            // The 30-minute budget (30 * 60_000 = 1,800,000 ms) includes the debounce wait itself,
            // which is 30 s, or 60 s when a run is already active, so the reindex gets the
            // remainder.
            withTimeout(maxIndexTimeMs) {
                delay(debounceMs)
                // If indexing is still in progress when the window fires,
                // delay a bit longer so the flush and indexing don't compete.
                if (_isIndexing.value) delay(debounceMs)
                // Snapshot and clear under the lock. Paths that arrive during the reindex below
                // land in a fresh set and trigger their own flush.
                val paths = pendingMutex.withLock {
                    val snapshot = pendingPaths.toSet()
                    pendingPaths.clear()
                    _autoReindexPending.value = 0
                    snapshot
                }
                if (paths.isEmpty()) return@withTimeout
                // Each root filters the snapshot on its own, so a path under nested roots is
                // listed for both and reindexed once per root. Roots with no matching paths are
                // dropped.
                val byRoot = repository.fetchAllDirectories()
                    .associateWith { root -> paths.filter { p -> Constants.isPathUnder(p, root.path) } }
                    .filterValues { it.isNotEmpty() }
                var deferred = false
                for ((root, changed) in byRoot) {
                    // Serialize with manual indexing; if another run holds the lock,
                    // RE-QUEUE these roots' paths instead of dropping them.
                    val locked = indexingMutex.tryLock(owner)
                    if (!locked) {
                        pendingMutex.withLock {
                            pendingPaths += changed
                            _autoReindexPending.value = pendingPaths.size
                        }
                        deferred = true
                        continue
                    }
                    try {
                        setIndexing(true)
                        // The third argument is true only when more than five paths changed, e.g.
                        // 6 paths give true and 5 give false.
                        fileIndexer.reindexFiles(root, changed, changed.size > 5) { p ->
                            _indexStatus.value = p.currentFile
                            _indexingCurrentFile.value = p.currentFile
                            _indexingFilesProcessed.value = p.processedFiles
                            _indexingFilesTotal.value = p.totalFiles
                        }
                        _lastIndexedAt.value = Clock.System.now().toEpochMilliseconds()
                        _autoReindexLastRunAt.value = _lastIndexedAt.value
                    } catch (e: CancellationException) {
                        // A timeout arrives here as TimeoutCancellationException, a
                        // CancellationException subclass, so it is rethrown past this catch after
                        // the finally has run. It then reaches the outer handler.
                        throw e
                    } catch (e: Throwable) {
                        Logger.w(
                            TAG,
                            "Auto-reindex failed for ${root.path}: ${e.message}",
                            e,
                        )
                    } finally {
                        setIndexing(false)
                        indexingMutex.unlock()
                    }
                }
                // The re-queued flush is a separate coroutine launched in viewModelScope, not a
                // child of this one, so it outlives this pass. It replaces the job reference, so
                // the next file event cancels it and slides its window instead.
                if (deferred) {
                    // Another run held the lock for some roots; schedule a
                    // fresh flush for the re-queued paths.
                    autoReindexJob = viewModelScope.launch { debounceAndFlush() }
                }
                // The refreshes run after all roots, even when every root was deferred.
                refreshDirectories()
                refreshCounts()
                refreshSymbolsByLanguage()
            }
        } catch (e: TimeoutCancellationException) {
            // Reached on timeout. The progress fields are reset here because the aborted run never
            // got to clear the status text; the finally above has released this pass's lock, so a
            // held lock is another run's, whose progress stays.
            if (!indexingMutex.isLocked) {
                setIndexing(false)
                _indexStatus.value = ""
                _indexingCurrentFile.value = null
            }
            if (indexingMutex.holdsLock(owner)) {
                // Wrapped in runCatching so a failed unlock does not replace the timeout log
                // below.
                runCatching { indexingMutex.unlock() }
            }
            Logger.w(TAG, "Auto-reindex exceeded ${maxIndexTimeMs}ms; aborted.", e)
        }
    }

    /**
     * Reconcile the index against disk on startup by diffing what is on
     * disk against the index and reindexing what changed while the app was
     * closed. Runs in the background and does not block the ViewModel's
     * init or the UI.
     *
     * For each indexed root, calls [FileIndexer.detectChangedPaths] to find
     * files that changed relative to the index, then reindexes those paths
     * via [FileIndexer.reindexFiles]. Serializes with manual indexing via
     * [indexingMutex]; a root whose lock is held by another run is skipped.
     * One root's failure must not block the others.
     */
    private fun startupCatchUpReconcile() {
        viewModelScope.launch {
            // Every exit path below ends in markFresh or markFailed, so the registry never stays
            // on reconciling.
            stalenessRegistry.markReconciling()
            try {
                val roots = repository.fetchAllDirectories()
                // With no roots there is nothing to diff, so the index is fresh right away.
                if (roots.isEmpty()) {
                    stalenessRegistry.markFresh(Clock.System.now().toEpochMilliseconds())
                    return@launch
                }
                val changesByRoot = linkedMapOf<IndexedDirectory, Set<String>>()
                for (root in roots) {
                    // A failed diff is treated as "no changes" for that root, so one bad root does
                    // not stop the others from being checked.
                    val changed = try {
                        fileIndexer.detectChangedPaths(root)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        Logger.w(
                            TAG,
                            "Startup catch-up diff failed for ${root.path}: ${e.message}",
                            e,
                        )
                        emptySet()
                    }
                    if (changed.isNotEmpty()) changesByRoot[root] = changed
                }

                // Nothing changed on disk, so the catch-up UI is never shown.
                if (changesByRoot.isEmpty()) {
                    stalenessRegistry.markFresh(Clock.System.now().toEpochMilliseconds())
                    return@launch
                }

                _startupCatchUpRunning.value = true
                // This is the total across roots, e.g. 3 changed files in one root and 4 in
                // another give 7.
                _startupCatchUpFilesTotal.value = changesByRoot.values.sumOf { it.size }
                _startupCatchUpFilesProcessed.value = 0

                for ((root, changed) in changesByRoot) {
                    // Skip the root when another run holds the lock.
                    val locked = indexingMutex.tryLock()
                    if (!locked) continue
                    try {
                        setIndexing(true)
                        // Catch-up always passes true, whatever the number of changed paths.
                        fileIndexer.reindexFiles(root, changed, true) { p ->
                            _indexStatus.value = p.currentFile
                            _indexingCurrentFile.value = p.currentFile
                            _indexingFilesProcessed.value = p.processedFiles
                            _indexingFilesTotal.value = p.totalFiles
                        }
                        _lastIndexedAt.value = Clock.System.now().toEpochMilliseconds()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        Logger.w(
                            TAG,
                            "Startup catch-up reindex failed for ${root.path}: ${e.message}",
                            e,
                        )
                    } finally {
                        setIndexing(false)
                        indexingMutex.unlock()
                    }
                    // This runs after the finally, so a root whose reindex failed with a
                    // non-cancellation error still counts as processed. A root skipped because the
                    // lock was held is never counted, so processed can end below total.
                    _startupCatchUpFilesProcessed.value += changed.size
                }

                refreshDirectories()
                refreshCounts()
                refreshSymbolsByLanguage()
                stalenessRegistry.markFresh(Clock.System.now().toEpochMilliseconds())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.w(TAG, "Startup catch-up reconcile failed: ${e.message}", e)
                // Never leave the registry stuck on "reconciling" — a
                // reconcile that crashed has not proven freshness, so mark
                // it failed.
                stalenessRegistry.markFailed()
            } finally {
                // This runs on success, failure and no-op alike, so the catch-up banner and status
                // text are always cleared.
                _startupCatchUpRunning.value = false
                _indexStatus.value = ""
                _indexingCurrentFile.value = null
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Best-effort stop on view-model teardown so we do not keep
        // watching paths after the activity went away.
        runCatching { fileWatcher.stop() }
    }

    fun setAutoReindexEnabled(enabled: Boolean) {
        _autoReindexEnabled.value = enabled
        settings?.putBoolean(PREF_AUTO_REINDEX_ENABLED, enabled)
        if (enabled) {
            if (fileWatcher.isSupported) {
                val wasAlreadyStarted = autoReindexStarted
                startAutoReindex()
                // When toggled back on after an earlier start, the directory
                // observer does not re-emit for an unchanged list, so restart
                // the watcher on the current roots explicitly.
                if (wasAlreadyStarted) {
                    val paths = _directories.value.map { it.path }.toSet()
                    // With no roots the watcher is left stopped, and currentRoots stays empty from
                    // the earlier disable.
                    if (paths.isNotEmpty()) {
                        runCatching { fileWatcher.stop() }
                        runCatching { fileWatcher.start(paths) }
                        currentRoots = paths
                    }
                }
            }
        } else {
            // Only the count is reset. pendingPaths keeps its entries, which join the next flush
            // after re-enabling.
            autoReindexJob?.cancel()
            autoReindexJob = null
            runCatching { fileWatcher.stop() }
            currentRoots = emptySet()
            _autoReindexPending.value = 0
        }
    }

    /**
     * Add a directory path to the index and start indexing it.
     */
    fun addDirectory(path: String) {
        viewModelScope.launch {
            try {
                _error.value = null
                // Check for duplicates
                val existing = repository.fetchDirectoryByPath(path)
                if (existing != null) {
                    _error.value = "Directory already indexed: ${existing.name}"
                    return@launch
                }

                // Extract a human-readable name from the path
                val name = path.trimEnd('/').substringAfterLast('/')
                val dirId = repository.insertDirectory(path, name)
                refreshDirectories()

                // Start indexing the new directory
                val newDir = repository.fetchDirectoryById(dirId) ?: return@launch
                indexDirectoryInternal(newDir)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _error.value = "Failed to add directory: ${e.message}"
            }
        }
    }

    /**
     * Remove a directory from the index and delete all its files/symbols/chunks.
     */
    fun removeDirectory(id: Long) {
        viewModelScope.launch {
            try {
                _error.value = null
                // Files go before the directory row, so files are never left pointing at a deleted
                // directory. Each file's symbols, chunks and other rows go with it.
                repository.fetchFileIdsAndPathsByDirectoryId(id).forEach { (fileId, _) -> repository.deleteFileWithMetadata(fileId) }
                repository.deleteFilesForDirectory(id)
                repository.deleteDirectory(id)
                refreshDirectories()
                refreshCounts()
            } catch (e: Exception) {
                _error.value = "Failed to remove directory: ${e.message}"
            }
        }
    }

    /**
     * Re-index a specific directory by id.
     */
    fun reindexDirectory(id: Long) {
        viewModelScope.launch {
            // When the lock is held, the result is Skipped, with no error set.
            val outcome: ReindexResult = try {
                _error.value = null
                val dir = repository.fetchDirectoryById(id)
                if (dir == null) {
                    ReindexResult.Failed("Directory not found (id=$id)")
                } else {
                    indexDirectoryInternal(dir)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _error.value = "Failed to reindex directory: ${e.message}"
                ReindexResult.Failed(e.message ?: "Unknown error")
            }
            // Emit outside the try so coroutine cancellation propagates.
            _reindexResults.emit(outcome)
        }
    }

    /**
     * Re-index every directory currently registered. Each directory emits
     * its own [ReindexResult].
     */
    fun reindexAllDirectories() {
        viewModelScope.launch {
            // This iterates a snapshot of the list taken at launch. Runs are sequential, and a
            // flush that grabs the lock between two directories makes the next one report Skipped.
            for (dir in _directories.value) {
                val outcome: ReindexResult = try {
                    indexDirectoryInternal(dir)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    ReindexResult.Failed(e.message ?: "Unknown error")
                }
                // One result is emitted per directory, including Skipped and Failed.
                _reindexResults.emit(outcome)
            }
        }
    }

    /**
     * Re-index a directory by absolute path. When [directoryPath] isn't
     * registered in the index, sets [error] and reports a failure. Returns
     * the outcome via [reindexResults].
     */
    fun reindexDirectory(directoryPath: String) {
        viewModelScope.launch {
            val outcome: ReindexResult = try {
                _error.value = null
                val existing = repository.fetchDirectoryByPath(directoryPath)
                if (existing == null) {
                    val msg = "Directory not found in index: $directoryPath"
                    _error.value = msg
                    ReindexResult.Failed(msg)
                } else {
                    indexDirectoryInternal(existing)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _error.value = "Failed to reindex directory: ${e.message}"
                ReindexResult.Failed(e.message ?: "Unknown error")
            }
            _reindexResults.emit(outcome)
        }
    }

    /**
     * Refresh aggregate counts (files, symbols, chunks) from the database.
     */
    fun refreshStats() {
        viewModelScope.launch {
            // Cancellation propagates; any other failure, including an
            // `Error`, keeps the previous counts instead of crashing
            // inside `viewModelScope`.
            try {
                refreshDirectories()
                refreshCounts()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.w(
                    TAG,
                    "Stats refresh failed; keeping the previous values: " +
                        "${e::class.simpleName}: ${e.message}",
                    e,
                )
            }
        }
    }

    /**
     * Clear the entire index.
     */
    fun clearIndex() {
        viewModelScope.launch {
            try {
                _error.value = null
                // The UI fields are reset only after clearAll succeeds. On failure they keep
                // showing the old index.
                repository.clearAll()
                _indexingCurrentFile.value = null
                _indexingFilesProcessed.value = 0
                _indexingFilesTotal.value = 0
                _indexingFilesPerSecond.value = 0f
                _lastIndexedAt.value = null
                _symbolsByLanguage.value = emptyMap()
                refreshDirectories()
                refreshCounts()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _error.value = "Failed to clear index: ${e.message}"
            }
        }
    }

    fun clearError() {
        _error.value = null
    }

    private suspend fun refreshDirectories() {
        _directories.value = repository.fetchAllDirectories()
    }

    private suspend fun refreshCounts() {
        _totalFileCount.value = repository.totalFileCount()
        _totalSymbolCount.value = repository.totalSymbolCount()
        _totalChunkCount.value = repository.totalChunkCount()
    }

    private suspend fun refreshSymbolsByLanguage() {
        _symbolsByLanguage.value = repository.symbolCountsByLanguage().mapValues { it.value.toInt() }
    }

    /**
     * Internal indexing with progress tracking. Returns a structured
     * [ReindexResult]; a failure is also mirrored into [error].
     *
     * Acquires [indexingMutex] for the duration of the call so a concurrent
     * auto-reindex on file change cannot race with this run. When the lock
     * is already held, returns [ReindexResult.Skipped] right away.
     */
    private suspend fun indexDirectoryInternal(directory: IndexedDirectory): ReindexResult {
        // Non-blocking: a second request while any run holds the lock returns Skipped instead of
        // queueing behind it.
        if (!indexingMutex.tryLock()) {
            return ReindexResult.Skipped("Indexing already in progress")
        }
        // The outer finally releases the lock even if a refresh in the inner finally throws.
        try {
            setIndexing(true)
            _indexProgress.value = 0f
            _indexStatus.value = "Starting..."
            _indexingCurrentFile.value = null
            _indexingFilesProcessed.value = 0
            _indexingFilesTotal.value = 0
            _indexingFilesPerSecond.value = 0f

            // Track run start time for rolling throughput calculation
            val runStartMs = Clock.System.now().toEpochMilliseconds()

            var failureMessage: String? = null
            try {
                fileIndexer.indexDirectory(directory) { progress ->
                    _indexProgress.value = progress.fraction.toFloat()
                    _indexStatus.value = progress.currentFile
                    _indexingCurrentFile.value = progress.currentFile
                    _indexingFilesProcessed.value = progress.processedFiles
                    _indexingFilesTotal.value = progress.totalFiles

                    // Calculate rolling files/sec
                    val elapsedSecs = (Clock.System.now().toEpochMilliseconds() - runStartMs) / 1000f
                    if (elapsedSecs > 0f && progress.processedFiles > 0) {
                        _indexingFilesPerSecond.value = progress.processedFiles / elapsedSecs
                    }
                }
                _lastIndexedAt.value = Clock.System.now().toEpochMilliseconds()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                val message = "Indexing failed: ${e.message}"
                _error.value = message
                failureMessage = e.message ?: "Unknown error"
                Logger.e(
                    TAG,
                    "indexDirectory failed for ${directory.path}: ${e.message}",
                    e,
                )
            } finally {
                setIndexing(false)
                // Progress is forced to 1 even after a failure, so the bar never freezes part-way.
                _indexProgress.value = 1f
                _indexStatus.value = ""
                _indexingCurrentFile.value = null
                _indexingFilesPerSecond.value = 0f
                // The refreshes run while the lock is still held, so the counts reflect this run
                // before another one can start.
                refreshDirectories()
                refreshCounts()
                refreshSymbolsByLanguage()
            }

            // A null failureMessage means indexDirectory returned normally, which is reported as
            // Started.
            return failureMessage?.let { ReindexResult.Failed(it) } ?: ReindexResult.Started
        } finally {
            indexingMutex.unlock()
        }
    }

    companion object {
        private const val TAG = "AppViewModel"

        /** Lock that serializes indexing across all entry points and AppViewModel instances. */
        private val indexingMutex = Mutex()

        /** Settings key persisting the Learn from PR toggle. */
        const val PREF_LEARN_FROM_PR_ENABLED = "learn_from_pr_enabled"

        /** Settings key persisting the auto-reindex toggle. */
        const val PREF_AUTO_REINDEX_ENABLED = "auto_reindex_enabled"

        /**
         * Hard ceiling on how long a single auto-reindex pass may run
         * before it is aborted.
         */
        const val MAX_INDEX_TIME_MS = 30 * 60_000L
    }
}

