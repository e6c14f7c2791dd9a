package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.InlineEditService
import com.seldaro.ai.platform.FileSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.time.Clock
import kotlin.uuid.Uuid

/**
 * State of the agent session screen: the open file, the staged edits the agent proposed and
 * their review (apply / reject, whole or per hunk), and inline "describe a change" edits.
 * The open file's path is kept in [settings], so the session reopens it.
 */
class AgentSessionViewModel(
    private val pendingEdits: PendingEditsStore,
    private val fileSystem: FileSystem,
    private val settings: Settings,
    private val inlineEdits: InlineEditService,
) : ViewModel() {

    val edits: StateFlow<List<PendingEdit>> = pendingEdits.edits

    private val _openFilePath = MutableStateFlow<String?>(null)
    val openFilePath: StateFlow<String?> = _openFilePath.asStateFlow()

    private val _openFileContent = MutableStateFlow<String?>(null)
    val openFileContent: StateFlow<String?> = _openFileContent.asStateFlow()

    private val _inlineBusy = MutableStateFlow(false)
    val inlineBusy: StateFlow<Boolean> = _inlineBusy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var loadedPath: String? = null

    init {
        settings.getStringOrNull(OPEN_FILE_KEY)?.let { openFile(it) }
    }

    fun openFile(path: String) {
        _openFilePath.value = path
        loadedPath = null
        settings.putString(OPEN_FILE_KEY, path)
        viewModelScope.launch {
            val content = fileSystem.readFile(path)
            if (_openFilePath.value == path) {
                loadedPath = path
                _openFileContent.value = content
            }
        }
    }

    fun apply(id: String) = viewModelScope.launch {
        pendingEdits.apply(id, fileSystem).onFailure { _error.value = it.message ?: "Apply failed" }
        reloadOpenFile()
    }

    fun applyHunk(id: String, hunkIndex: Int) = viewModelScope.launch {
        pendingEdits.applyHunk(id, hunkIndex, fileSystem).onFailure { _error.value = it.message ?: "Apply failed" }
        reloadOpenFile()
    }

    fun reject(id: String) = pendingEdits.revert(id)

    fun applyAll() = viewModelScope.launch {
        pending().forEach { edit ->
            pendingEdits.apply(edit.id, fileSystem).onFailure { _error.value = it.message ?: "Apply failed" }
        }
        reloadOpenFile()
    }

    fun rejectAll() = pending().forEach { pendingEdits.revert(it.id) }

    /**
     * Asks [provider]/[model] to rewrite the open file per [instruction] and stages the result
     * as a pending edit for review; nothing is written until it is applied.
     */
    fun requestInlineEdit(provider: AIProvider, model: String, instruction: String) {
        val path = _openFilePath.value ?: return
        if (loadedPath != path) return
        val original = _openFileContent.value.orEmpty()
        _inlineBusy.value = true
        viewModelScope.launch {
            inlineEdits.edit(provider, model, path, original, instruction)
                .onSuccess { updated ->
                    pendingEdits.stage(
                        PendingEdit(
                            id = Uuid.random().toString(),
                            filePath = path,
                            originalContent = original,
                            newContent = updated,
                            rationale = instruction,
                            createdAtMs = Clock.System.now().toEpochMilliseconds(),
                        )
                    )
                }
                .onFailure { _error.value = it.message ?: "Inline edit failed" }
            _inlineBusy.value = false
        }
    }

    fun clearError() {
        _error.value = null
    }

    private fun pending() = pendingEdits.edits.value.filter { it.status == PendingEdit.Status.Pending }

    private suspend fun reloadOpenFile() {
        _openFilePath.value?.let { path -> fileSystem.readFile(path).let { if (_openFilePath.value == path) _openFileContent.value = it } }
    }

    private companion object {
        const val OPEN_FILE_KEY = "agent_session_open_file"
    }
}
