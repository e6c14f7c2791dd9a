package com.seldaro.ai.ui.screens

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.model.DependencyResult
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.Logger

@Composable
fun ArchitectureScreen(
    repository: AppDataRepository,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val directories = remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    val selectedDirectoryId = remember { mutableStateOf<Long?>(null) }
    val files = remember { mutableStateOf<List<FileListResult>>(emptyList()) }
    val selectedFile = remember { mutableStateOf<FileListResult?>(null) }
    val dependencies = remember { mutableStateOf<List<DependencyResult>>(emptyList()) }
    val dependents = remember { mutableStateOf<List<DependencyResult>>(emptyList()) }
    val deadCode = remember { mutableStateOf<List<DeadCodeResult>>(emptyList()) }
    // Only the tab index is saveable, so it outlives recreation while the loaded lists and
    // selections start empty again.
    val selectedTab = rememberSaveable { mutableStateOf(0) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // The Unit key runs this once each time the screen enters composition.
    LaunchedEffect(Unit) {
        try {
            val dirs = repository.fetchAllDirectories()
            setDirectories(directories, dirs)
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load directories", e)
            setErrorMessage(errorMessage, "Failed to load directories: ${e.message}")
        }
    }

    ActiveProjectScope(directoriesOf(directories), true) { newId ->
        if (newId != selectedDirIdOf(selectedDirectoryId)) {
            // A new directory drops the file selected in the old one
            setSelectedDirId(selectedDirectoryId, newId)
            setSelectedFile(selectedFile, null)
        }
    }

    // Reading the value during composition makes a directory change recompose and rekey the effect
    // below.
    val directoryId = selectedDirIdOf(selectedDirectoryId)
    // Keyed on the id, so picking another directory cancels any load still running and starts a
    // new one; a null id loads nothing and leaves the earlier lists in place.
    LaunchedEffect(directoryId) {
        val id = directoryId ?: return@LaunchedEffect
        try {
            val fileList = repository.listFiles(id)
            // Files are stored before the dead-code query, so a failure there keeps the new file
            // list with the old dead-code list.
            setFiles(files, fileList)
            // Pull dead code suggestions for the selected directory
            val symbols = repository.findUnreferencedSymbols(id, 50)
            setDeadCode(deadCode, symbols)
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load files for directoryId=$id", e)
            setErrorMessage(errorMessage, "Failed to load files: ${e.message}")
        }
    }

    // When a file is selected, fetch its dependencies via fetchFileByPath
    val fileForDeps = selectedFileOf(selectedFile)
    // Restarts whenever the selected file changes; clearing the selection loads nothing and keeps
    // the last dependency lists.
    LaunchedEffect(fileForDeps) {
        val fileInfo = fileForDeps ?: return@LaunchedEffect
        try {
            // A path with no indexed entry returns early without clearing dependencies or
            // dependents.
            val indexedFile = repository.fetchFileByPath(fileInfo.fullPath) ?: return@LaunchedEffect
            val deps = repository.getDependenciesForFile(indexedFile.id)
            setDependencies(dependencies, deps)
            // Dependencies are stored first, so if this call throws, the new dependencies sit
            // beside the previous dependents.
            val rdeps = repository.getDependentsOfFile(indexedFile.id)
            setDependents(dependents, rdeps)
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load dependencies for ${fileInfo.relativePath}", e)
            setErrorMessage(errorMessage, "Failed to load dependencies: ${e.message}")
        }
    }

    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
            ArchitectureScreenContent(
                repository,
                scope,
                errorMessage,
                directories,
                selectedDirectoryId,
                selectedFile,
                selectedTab,
                files,
                dependencies,
                dependents,
                deadCode,
                snackbarHostState,
                paddingValues
            )
        }
}

/**
 * These helpers read state.value, so calling them in composition subscribes to changes.
 */
private fun directoriesOf(state: MutableState<List<IndexedDirectory>>): List<IndexedDirectory> = state.value

private fun selectedDirIdOf(state: MutableState<Long?>): Long? = state.value

private fun filesOf(state: MutableState<List<FileListResult>>): List<FileListResult> = state.value

private fun selectedFileOf(state: MutableState<FileListResult?>): FileListResult? = state.value

private fun dependenciesOf(state: MutableState<List<DependencyResult>>): List<DependencyResult> = state.value

private fun dependentsOf(state: MutableState<List<DependencyResult>>): List<DependencyResult> = state.value

private fun deadCodeOf(state: MutableState<List<DeadCodeResult>>): List<DeadCodeResult> = state.value

private fun selectedTabOf(state: MutableState<Int>): Int = state.value

private fun setSelectedTab(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun errorMessageOf(state: MutableState<String?>): String? = state.value

private const val TAG = "ArchitectureScreen"

// Minimum touch target size for interactive elements
private val MinTapTarget: Dp = 44.dp
