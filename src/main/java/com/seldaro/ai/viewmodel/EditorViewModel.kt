package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldaro.ai.common.Constants
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.EditorTab
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Multi-tab text editor state.
 *
 * Content edits are debounced before being committed to the open tabs, so the
 * open-tabs list and the active tab are not replaced on every keystroke; the
 * debounce only controls when tab content and the dirty flag are updated.
 */
class EditorViewModel(
    private val repository: AppDataRepository,
    private val fileSystem: FileSystem,
) : ViewModel() {

    private val _openTabs = MutableStateFlow<List<EditorTab>>(emptyList())
    val openTabs: StateFlow<List<EditorTab>> = _openTabs.asStateFlow()

    private val _activeTab = MutableStateFlow<EditorTab?>(null)
    val activeTab: StateFlow<EditorTab?> = _activeTab.asStateFlow()

    /** The active tab's content. */
    private val _fileContent = MutableStateFlow<String?>("")
    val fileContent: StateFlow<String?> = _fileContent.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    /**
     * Incremented after an open file's content has been replaced from outside
     * the editor, so the UI can refresh the editor text.
     */
    private val _externalReloadTick = MutableStateFlow(0L)
    val externalReloadTick: StateFlow<Long> = _externalReloadTick.asStateFlow()

    /** Path of the file last reloaded externally (to scope _externalReloadTick). */
    private val _externalReloadPath = MutableStateFlow<String?>(null)
    val externalReloadPath: StateFlow<String?> = _externalReloadPath.asStateFlow()

    /** 1-based line number to scroll to once the tab settles, or null for none. */
    private val _pendingScrollLine = MutableStateFlow<Int?>(null)
    val pendingScrollLine: StateFlow<Int?> = _pendingScrollLine.asStateFlow()

    private val pendingContentJobs = mutableMapOf<String, Job>()

    fun openFile(path: String) {
        viewModelScope.launch { openFileSuspend(path) }
    }

    /** Opens a file and scrolls to [line] (1-based) once it's open. */
    fun openFileAtLine(path: String, line: Int?) {
        viewModelScope.launch {
            // Null, zero or negative lines open the file without scrolling.
            if (openFileSuspend(path) && line != null && line > 0) {
                val tab = _openTabs.value.firstOrNull { it.fullPath == path }
                tab?.content?.let { content ->
                    _pendingScrollLine.value = line.coerceIn(1, countLines(content))
                }
            }
        }
    }

    /** Call once the UI has acted on [pendingScrollLine]. */
    fun consumePendingScroll() {
        _pendingScrollLine.value = null
    }

    /** @return `true` if the file ended up successfully open. */
    private suspend fun openFileSuspend(path: String): Boolean = try {
        _error.value = null
        // Reusing an open tab keeps its unsaved edits instead of re-reading the disk.
        val existingTab = _openTabs.value.find { it.fullPath == path }
        if (existingTab != null) {
            _activeTab.value = existingTab
            _fileContent.value = existingTab.content
            true
        } else {
            val content = fileSystem.readFile(path)
            if (content == null) {
                _error.value = "Could not read file: $path"
                false
            } else {
                val name = path.substringAfterLast('/')
                // "src/Main.KT" gives name "Main.KT" and extension "kt"; a name without a dot
                // gives "".
                val extension = name.substringAfterLast('.', "").lowercase()
                val tab = EditorTab(
                    id = path,
                    title = name,
                    fullPath = path,
                    content = content,
                    isDirty = false,
                    language = Constants.languageForExtension(extension),
                )
                _openTabs.value = _openTabs.value + tab
                _activeTab.value = tab
                _fileContent.value = content
                true
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not reported as an open failure.
        throw e
    } catch (t: Throwable) {
        _error.value = "Failed to open file: ${t.message}"
        false
    }

    fun closeTab(path: String) {
        val tabs = _openTabs.value.toMutableList()
        val index = tabs.indexOfFirst { it.fullPath == path }
        if (index == -1) return
        tabs.removeAt(index)
        _openTabs.value = tabs

        if (_activeTab.value?.fullPath == path) {
            val nextTab = if (tabs.isNotEmpty()) {
                // With tabs [A, B, C], closing B activates C, and closing C activates B.
                if (index < tabs.size) tabs[index] else tabs.lastOrNull()
            } else null
            _activeTab.value = nextTab
            _fileContent.value = nextTab?.content ?: ""
        }
    }

    fun selectTab(path: String) {
        val tab = _openTabs.value.find { it.fullPath == path } ?: return
        _activeTab.value = tab
        _fileContent.value = tab.content
    }

    /**
     * Debounces content-change propagation to the active tab's state; only the
     * open-tab list and dirty flag replacement are throttled.
     */
    fun updateContent(newContent: String) {
        val path = _activeTab.value?.fullPath ?: return

        // Cancels only this path's pending edit, so the last edit within CONTENT_DEBOUNCE_MS wins,
        // while a pending edit for another tab still lands after switching tabs.
        pendingContentJobs.remove(path)?.cancel()
        pendingContentJobs[path] = viewModelScope.launch {
            delay(CONTENT_DEBOUNCE_MS)
            // Looks the tab up again after the delay because it may have been closed, saved or
            // reloaded meanwhile; a closed tab drops the edit.
            val sourceTab = _openTabs.value.find { it.fullPath == path } ?: return@launch
            // An identical edit to a tab that is already dirty would change nothing, so no new
            // list is emitted; otherwise the tab is marked dirty even if the text matches.
            if (sourceTab.content == newContent && sourceTab.isDirty) return@launch

            val updatedTab = sourceTab.copy(content = newContent, isDirty = true)
            _openTabs.value = _openTabs.value.map { if (it.fullPath == path) updatedTab else it }
            // The user may have switched tabs during the debounce, so the active state is only
            // touched if this path is still active.
            if (_activeTab.value?.fullPath == path) {
                _activeTab.value = updatedTab
                _fileContent.value = newContent
            }
        }
    }

    /** Saves the given content to a specific path. */
    suspend fun saveFile(path: String, content: String) {
        _isSaving.value = true
        try {
            val contentBeforeWrite = _openTabs.value.find { it.fullPath == path }?.content
            fileSystem.writeFile(path, content)
            val currentTab = _openTabs.value.find { it.fullPath == path }
            // An edit committed while the write was running keeps the tab's newer content.
            if (currentTab != null && currentTab.content == contentBeforeWrite) {
                val savedTab = currentTab.copy(content = content, isDirty = false)
                _openTabs.value = _openTabs.value.map { if (it.fullPath == path) savedTab else it }
                if (_activeTab.value?.fullPath == path) {
                    _activeTab.value = savedTab
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            _error.value = "Failed to save file: ${t.message}"
            Logger.e(TAG, "saveFile($path) failed: ${t.message}", t)
        } finally {
            // Runs on success, failure and cancellation alike.
            _isSaving.value = false
        }
    }

    fun saveFile() {
        val activeTab = _activeTab.value ?: return
        if (!activeTab.isDirty) return

        viewModelScope.launch {
            // Writes the tab as captured here; an edit still waiting in its debounce is not part
            // of this write.
            saveFile(activeTab.fullPath, activeTab.content)
        }
    }

    /**
     * Applies externally-changed file content to an already-open tab, and
     * notifies the UI via [externalReloadTick] so the active editor surface
     * visibly refreshes. Does nothing when the file isn't currently open.
     */
    fun applyExternalContent(path: String, newContent: String) {
        val sourceTab = _openTabs.value.find { it.fullPath == path } ?: return

        // Drops any pending debounced edit so it cannot overwrite the external content and mark
        // the tab dirty again after the delay.
        pendingContentJobs.remove(path)?.cancel()
        val updatedTab = sourceTab.copy(content = newContent, isDirty = false)
        _openTabs.value = _openTabs.value.map { if (it.fullPath == path) updatedTab else it }
        if (_activeTab.value?.fullPath == path) {
            _activeTab.value = updatedTab
            _fileContent.value = newContent
        }
        // The path is set before the tick, so a collector reacting to the tick already sees the
        // matching path.
        _externalReloadPath.value = path
        // A counter rather than a flag, so reloading the same path twice still emits a new value.
        _externalReloadTick.value++
    }

    /**
     * Re-reads [path] from the file system and applies it via
     * [applyExternalContent], if the file is open in a tab.
     */
    fun reloadFromDisk(path: String) {
        // applyExternalContent checks again after the read, since the tab may close while reading.
        if (_openTabs.value.none { it.fullPath == path }) return
        viewModelScope.launch {
            val freshContent = try {
                fileSystem.readFile(path)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                _error.value = "Failed to reload $path: ${t.message}"
                null
            } ?: return@launch
            applyExternalContent(path, freshContent)
        }
    }

    fun clearError() {
        _error.value = null
    }

    companion object {
        private const val TAG = "EditorViewModel"

        const val CONTENT_DEBOUNCE_MS: Long = 300L

        /**
         * Counts the 1-based total number of lines in [text] by counting
         * newline occurrences rather than splitting the text into lines.
         * A trailing newline is treated as continuing into one more (empty) line.
         */
        internal fun countLines(text: String): Int {
            // "" gives 1, "a\nb" gives 2, and "a\n" gives 2.
            var count = 1
            for (ch in text) {
                if (ch == '\n') count++
            }
            return count
        }
    }
}
