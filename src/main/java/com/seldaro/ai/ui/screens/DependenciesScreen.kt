/*
 * Shows a two-pane dependency browser: on the left, indexed files filtered by directory chips; on
 * the right, either the potentially unused symbols for the current filter or the imports and
 * importers of the selected file. All state lives in remembered Compose state, and two
 * LaunchedEffects do the loading: a change of selectedDirectoryId reloads directories, files and
 * dead code, and a change of selectedFile reloads that file's details. Every path that changes the
 * directory (the chips and ActiveProjectScope) also clears selectedFile, so the right pane goes
 * back to the overview. The file list gets the selectedFileState holder itself, so rows can change
 * the selection.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.CrossReferenceResult
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
fun DependenciesScreen(repository: AppDataRepository) {
    val scope = rememberCoroutineScope()
    var files by remember { mutableStateOf<List<FileListResult>>(emptyList()) }
    var directories by remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    var selectedDirectoryId by remember { mutableStateOf<Long?>(null) }
    // Kept as a MutableState holder as well as a delegate, so the same state can be handed to
    // DependenciesItemContent; a write through either one restarts the LaunchedEffect keyed on
    // selectedFile.
    val selectedFileState = remember { mutableStateOf<FileListResult?>(null) }
    var selectedFile by selectedFileState
    var imports by remember { mutableStateOf<List<FileImport>>(emptyList()) }
    var importedBy by remember { mutableStateOf<List<String>>(emptyList()) }
    var crossRefs by remember { mutableStateOf<List<CrossReferenceResult>>(emptyList()) }
    var deadCode by remember { mutableStateOf<List<DeadCodeResult>>(emptyList()) }
    // Starts true so the first frame shows the spinner before the initial load in the
    // selectedDirectoryId effect has run.
    var isLoading by remember { mutableStateOf(true) }
    // Not reset when the selected file changes, so switching files keeps the last chosen tab.
    var activeTab by remember { mutableStateOf(0) }

    // isLoading is reset in finally, so the spinner also clears on failure or cancellation. A
    // failure clears the file list.
    suspend fun loadFiles() {
        isLoading = true
        try {
            // Directories are fetched again on every load, so the chips pick up newly indexed
            // directories. If this call throws, listFiles is skipped and directories keeps its
            // previous value.
            directories = repository.fetchAllDirectories()
            // A null selectedDirectoryId is passed through unchanged; the All chip sets it to
            // null.
            files = repository.listFiles(selectedDirectoryId)
        } catch (e: Exception) { files = emptyList() } finally { isLoading = false }
    }

    // Both lists are cleared before fetching, so the previous file's results never show under the
    // new file. Because the catch below is empty, both lists stay empty after a failure.
    suspend fun loadFileDetails(sf: FileListResult) {
        imports = emptyList()
        importedBy = emptyList()
        try {
            // If no file matches the path, this returns with imports and importedBy left empty.
            val file = repository.fetchFileByPath(sf.fullPath) ?: return
            imports = repository.getImportsForFile(file.id)
            // Importers are looked up by both the full and the relative path of the file as stored
            // in the repository, not by the path of the list entry.
            importedBy = repository.getImportedBy(file.fullPath, file.relativePath)
        } catch (e: Exception) { }
    }

    suspend fun loadDeadCode() {
        // On failure the list is emptied, which shows the same "No unreferenced symbols found."
        // text as a real empty result.
        try { deadCode = repository.findUnreferencedSymbols(selectedDirectoryId) } catch (e: Exception) { deadCode = emptyList() }
    }

    // If the reported id is already selected, nothing changes and the current file stays selected.
    ActiveProjectScope(directories) { id ->
        if (id != selectedDirectoryId) {
            selectedDirectoryId = id
            selectedFile = null
        }
    }

    // Keyed on selectedDirectoryId, so a change restarts loading for the new filter. Dead code
    // loads only after loadFiles has finished, because the two calls run one after the other.
    LaunchedEffect(selectedDirectoryId) {
        loadFiles()
        loadDeadCode()
    }

    // When selectedFile becomes null, nothing is loaded and the old imports are kept. They are not
    // shown, because the overview branch replaces the details pane.
    LaunchedEffect(selectedFile) {
        selectedFile?.let { sf -> loadFileDetails(sf) }
    }

    Row(modifier = Modifier.fillMaxSize()) {

        // ── Left: File Browser ─────────────────────────────────────────────────
        Column(modifier = Modifier.width(300.dp).fillMaxHeight().background(AiTheme.colors.panel)) {
            // Directory filter
            Row(modifier = Modifier.fillMaxWidth().padding(AiSpacing.sm), horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                // Selecting All sets the id to null, which removes the directory filter from both
                // listFiles and findUnreferencedSymbols.
                FilterChip(selected = selectedDirectoryId == null, onClick = { selectedDirectoryId = null; selectedFile = null }, label = { Text("All", style = AiTheme.type.caption) }, modifier = Modifier.height(28.dp))
                directories.forEach { dir ->
                    FilterChip(
                        selected = selectedDirectoryId == dir.id,
                        onClick = { selectedDirectoryId = dir.id; selectedFile = null },
                        label = { Text(dir.name, style = AiTheme.type.caption) },
                        modifier = Modifier.height(28.dp)
                    )
                }
            }

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // While loading, the spinner replaces the whole file list, including any current
            // selection highlight.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    LoadingState(label = "Loading files…")
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The row function returned by DependenciesItemContent is called once per
                    // index with the item scope; for example, three files give calls for indices
                    // 0, 1 and 2.
                    DependenciesItemContent(files, selectedFileState).let { row -> items(files.size) { row(this, it) } }
                }
            }
        }

        VerticalDivider(color = AiTheme.colors.border)

        // ── Right: Details ─────────────────────────────────────────────────────
        Column(modifier = Modifier.weight(1f).fillMaxHeight().padding(AiSpacing.lg)) {
            if (selectedFile == null) {
                PageHeader(title = "Dependency Analysis", subtitle = "Select a file to see its imports and dependents, or browse potentially unused symbols below.")
                // Dead code section
                SectionLabel("Potentially Unused Symbols (${deadCode.size})")
                Spacer(Modifier.height(AiSpacing.sm))
                if (deadCode.isEmpty()) {
                    Text("No unreferenced symbols found.", style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
                } else {
                    LazyColumn {
                        DeadCodeItemContent(deadCode).let { row -> items(deadCode.size) { row(this, it) } }
                    }
                }
            } else {
                // sf is read once here, so the rest of this branch works with a single value.
                val sf = selectedFile!!
                Text(sf.relativePath, style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
                Spacer(Modifier.height(AiSpacing.xs))
                // A file with no language shows, for example, "unknown | 12 symbols".
                Text("${sf.language ?: "unknown"} | ${sf.symbolCount} symbols", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)

                Spacer(Modifier.height(AiSpacing.lg))

                // The tab counts come from the current list sizes. They read 0 while details are
                // loading, after a failure, or when no file matches the path.
                PrimaryTabRow(selectedTabIndex = activeTab) {
                    Tab(selected = activeTab == 0, onClick = { activeTab = 0 }, text = { Text("Imports (${imports.size})") })
                    Tab(selected = activeTab == 1, onClick = { activeTab = 1 }, text = { Text("Imported By (${importedBy.size})") })
                }

                Spacer(Modifier.height(AiSpacing.sm))

                // Only 0 and 1 are ever assigned to activeTab, and any other value would render
                // nothing below the tabs.
                when (activeTab) {
                    0 -> {
                        if (imports.isEmpty()) {
                            Text("No imports found.", style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
                        } else {
                            LazyColumn {
                                FileImportItemContent(imports).let { row -> items(imports.size) { row(this, it) } }
                            }
                        }
                    }
                    1 -> {
                        if (importedBy.isEmpty()) {
                            Text("No files import this file.", style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
                        } else {
                            LazyColumn {
                                // importedBy holds plain path strings, and each one is rendered
                                // directly by ImportedByItem.
                                items(importedBy) { path -> ImportedByItem(path = path) }
                            }
                        }
                    }
                }
            }
        }
    }
}
