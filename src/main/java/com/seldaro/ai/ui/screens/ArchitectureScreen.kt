/*
 * Builds an architecture explorer over indexed directories, with three tabs: the dependencies and
 * dependents of one selected file, a type-hierarchy search, and a filterable list of unreferenced
 * symbols. The root composable keeps the screen state in MutableState holders and runs keyed
 * LaunchedEffects on them. Directories load once. The selected directory id drives the load of its
 * files and dead-code results, and the selected file drives the load of its dependencies and
 * dependents. The content composables read and write the same holders, so a chip or row click
 * restarts the matching effect. The type-hierarchy and dead-code views keep their own local state,
 * and failures from the root effects are logged and shown in a banner.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.theme.AiSpacing
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.OutlinedTextField
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.model.TypeChildResult
import com.seldaro.ai.model.TypeRelationResult
import com.seldaro.ai.ui.components.PrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FilterAltOff
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.East
import androidx.compose.material.icons.filled.West
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Surface
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.GhostButton

/**
 * Root of the screen. It owns every shared state holder and the three loading effects, then hands
 * the holders to ArchitectureScreenContent, which renders them and writes user choices back.
 * Because the effects are keyed on values read from those holders, writing a new directory id or
 * file in the content restarts the matching load on the next composition.
 */
@Composable
fun ArchitectureScreen(
    repository: AppDataRepository,
    modifier: Modifier = Modifier
) {
    // Tied to this composable's lifetime. It is passed down only so the dead-code CSV callback can
    // launch the suspending snackbar call.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Plain remember: these lists, selections and the error text are rebuilt empty when the
    // composable is recreated, for example after a configuration change.
    val directories = remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    val selectedDirectoryId = remember { mutableStateOf<Long?>(null) }
    val files = remember { mutableStateOf<List<FileListResult>>(emptyList()) }
    val selectedFile = remember { mutableStateOf<FileListResult?>(null) }
    val dependencies = remember { mutableStateOf<List<DependencyResult>>(emptyList()) }
    val dependents = remember { mutableStateOf<List<DependencyResult>>(emptyList()) }
    val deadCode = remember { mutableStateOf<List<DeadCodeResult>>(emptyList()) }
    // The only holder kept with rememberSaveable, so the chosen tab index (0, 1 or 2) survives
    // recreation while the loaded data does not.
    val selectedTab = rememberSaveable { mutableStateOf(0) }
    // Null hides the banner. The effects below only ever set it to a message, each time replacing
    // the previous one.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once per entry into composition. A failure leaves the directory
    // list empty and puts the exception message in the banner.
    LaunchedEffect(Unit) {
        try {
            val dirs = repository.fetchAllDirectories()
            directories.value = dirs
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load directories", e)
            errorMessage.value = "Failed to load directories: ${e.message}"
        }
    }

    // The callback's id is compared with the current selection, so being handed the id that is
    // already selected keeps the chosen file. Only a different id replaces the selection.
    ActiveProjectScope(directoriesOf(directories), true) { newId ->
        if (newId != selectedDirIdOf(selectedDirectoryId)) {
            // A new directory drops the file selected in the old one
            selectedDirectoryId.value = newId
            selectedFile.value = null
        }
    }

    // Read here, outside the effect, so that the value becomes the effect key and a new id cancels
    // and restarts the load below.
    val directoryId = selectedDirIdOf(selectedDirectoryId)
    // While no directory is chosen the effect returns at once and leaves the file and dead-code
    // lists as they are.
    LaunchedEffect(directoryId) {
        val id = directoryId ?: return@LaunchedEffect
        try {
            // Files are written before the dead-code query runs. If findUnreferencedSymbols
            // throws, the new file list is already shown while deadCode keeps its previous value,
            // and the error banner is set.
            val fileList = repository.listFiles(id)
            files.value = fileList
            // Pull dead code suggestions for the selected directory
            val symbols = repository.findUnreferencedSymbols(id, 50)
            deadCode.value = symbols
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load files for directoryId=$id", e)
            errorMessage.value = "Failed to load files: ${e.message}"
        }
    }

    // When a file is selected, fetch its dependencies via fetchFileByPath
    val fileForDeps = selectedFileOf(selectedFile)
    // LaunchedEffect compares keys with equals, so choosing an equal file object does not reload.
    // Choosing a different one cancels any load still running for the old file.
    LaunchedEffect(fileForDeps) {
        val fileInfo = fileForDeps ?: return@LaunchedEffect
        try {
            // A path with no indexed entry clears dependencies and dependents, then returns early.
            val indexedFile = repository.fetchFileByPath(fileInfo.fullPath) ?: run {
                dependencies.value = emptyList()
                dependents.value = emptyList()
                return@LaunchedEffect
            }
            // Both lookups use the id of the indexed record found by full path, not any field of
            // the list row. Dependencies are written before the dependents query, so a failure in
            // the second call leaves new dependencies beside the old dependents.
            val deps = repository.getDependenciesForFile(indexedFile.id)
            dependencies.value = deps
            val rdeps = repository.getDependentsOfFile(indexedFile.id)
            dependents.value = rdeps
        } catch (e: Exception) {
            // The log names the file by relative path, while the lookup above used the full path.
            Logger.e(TAG, "Failed to load dependencies for ${fileInfo.relativePath}", e)
            errorMessage.value = "Failed to load dependencies: ${e.message}"
        }
    }

    // The Scaffold only supplies the snackbar host and the inner padding. All visible content
    // comes from ArchitectureScreenContent.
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
 * Each of these one-line readers returns the holder's current value. Calling one during
 * composition still registers a snapshot read, so the caller recomposes when that value changes.
 */
private fun directoriesOf(state: MutableState<List<IndexedDirectory>>): List<IndexedDirectory> = state.value

private fun selectedDirIdOf(state: MutableState<Long?>): Long? = state.value

private fun filesOf(state: MutableState<List<FileListResult>>): List<FileListResult> = state.value

private fun selectedFileOf(state: MutableState<FileListResult?>): FileListResult? = state.value

private fun dependenciesOf(state: MutableState<List<DependencyResult>>): List<DependencyResult> = state.value

private fun dependentsOf(state: MutableState<List<DependencyResult>>): List<DependencyResult> = state.value

private fun deadCodeOf(state: MutableState<List<DeadCodeResult>>): List<DeadCodeResult> = state.value

private fun selectedTabOf(state: MutableState<Int>): Int = state.value

/**
 * Writes the tab index as given, without range checking. Only 0, 1 and 2 select content in the
 * when below.
 */
private fun setSelectedTab(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun errorMessageOf(state: MutableState<String?>): String? = state.value

private const val TAG = "ArchitectureScreen"

// Minimum touch target size for interactive elements
private val MinTapTarget: Dp = 44.dp

/**
 * Lays out the header, the optional error banner, the directory chips, the tab row and the content
 * of the selected tab. It takes the holders themselves rather than their values so that clicks can
 * write selections back, and those writes drive the root effects.
 */
@Composable
private fun ArchitectureScreenContent(
    repository: AppDataRepository,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    directories: MutableState<List<IndexedDirectory>>,
    selectedDirectoryId: MutableState<Long?>,
    selectedFile: MutableState<FileListResult?>,
    selectedTab: MutableState<Int>,
    fileLists: MutableState<List<FileListResult>>,
    dependencies: MutableState<List<DependencyResult>>,
    dependents: MutableState<List<DependencyResult>>,
    deadCode: MutableState<List<DeadCodeResult>>,
    snackbarHostState: SnackbarHostState,
    innerPadding: PaddingValues,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PageHeader(
            title = "Architecture Explorer",
            subtitle = "Dependencies, type hierarchy, and dead code across indexed directories",
        )

        // Shown for as long as errorMessage is non-null.
        errorMessage.value?.let { message -> ErrorBanner(message) }

        // Directory filter is only shown when there is more than one indexed directory
        if (directories.value.size > 1) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip click sets the id and clears the file with no equality check, so tapping
                // the chip that is already selected also drops the selected file and the
                // dependency pane returns to its placeholder.
                directories.value.forEach { dir ->
                    FilterChip(
                        selected = selectedDirectoryId.value == dir.id,
                        onClick = {
                            selectedDirectoryId.value = dir.id
                            selectedFile.value = null
                        },
                        label = { Text(dir.name) },
                    )
                }
            }
        }

        // Tab indexes 0, 1 and 2 must match the branches of the when below. An index outside that
        // range highlights no tab and renders no content.
        PrimaryTabRow(selectedTabIndex = selectedTab.value) {
            Tab(
                selected = selectedTab.value == 0,
                onClick = { selectedTab.value = 0 },
            ) { Text("Dependency Graph") }
            Tab(
                selected = selectedTab.value == 1,
                onClick = { selectedTab.value = 1 },
            ) { Text("Type Hierarchy") }
            Tab(
                selected = selectedTab.value == 2,
                onClick = { selectedTab.value = 2 },
            ) { Text("Dead Code") }
        }

        // Only the selected branch is composed. Leaving a tab drops the remembered state of its
        // view, so the type search text and the dead-code filters reset when the user comes back.
        when (selectedTab.value) {
            0 -> DependencyView(
                files = fileLists.value,
                selectedFile = selectedFile.value,
                dependencies = dependencies.value,
                dependents = dependents.value,
                onFileSelect = { selectedFile.value = it },
            )

            // The view gets only the repository. Its query, results and coroutine scope live
            // inside it, and switching tabs cancels any search still running there.
            1 -> TypeHierarchyView(repository = repository)

            // Receives the whole dead-code list. Filtering, grouping and CSV export all happen
            // inside DeadCodeView.
            2 -> DeadCodeView(
                results = deadCode.value,
                onCsvCopied = {
                    scope.launch {
                        // showSnackbar suspends until the snackbar is dismissed, and onCsvCopied
                        // is not a suspend lambda, so the call is launched in the
                        // composition's scope.
                        snackbarHostState.showSnackbar("Dead-code CSV copied to clipboard")
                    }
                },
            )
        }
    }
}

// File list on the left; dependencies and dependents of the selected file on the right.
@Composable
private fun DependencyView(
    files: List<FileListResult>,
    selectedFile: FileListResult?,
    dependencies: List<DependencyResult>,
    dependents: List<DependencyResult>,
    onFileSelect: (FileListResult) -> Unit,
) {
    // The file list and the detail column split the row width by weight, 0.35 to 0.65. For
    // example, 1000dp left over after spacing gives 350dp and 650dp before the list panel's min
    // and max width bounds are applied.
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PanelCard(
            modifier = Modifier
                .widthIn(min = 220.dp, max = 480.dp)
                .weight(0.35f)
                .fillMaxHeight(),
            contentPadding = PaddingValues(AiSpacing.sm),
        ) {
            LazyColumn {
                // A row click only reports the file upward. The root effect keyed on the selected
                // file then loads its dependencies.
                items(files) { file ->
                    FileItem(
                        file = file,
                        isSelected = file === selectedFile,
                        onClick = { onFileSelect(file) },
                    )
                }
            }
        }
        Column(
            modifier = Modifier
                .weight(0.65f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            // The dependency lists are not cleared when the selection becomes null. This branch
            // hides them instead.
            if (selectedFile == null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "Select a file to view its dependencies",
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.body,
                    )
                }
            } else {
                // Shows the selected file's relative path above the two panels. The lists below it
                // may still hold the previous file's results until its load finishes.
                Text(
                    text = selectedFile.relativePath,
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.code,
                )
                // Both panels take weight 1f, so they split the column height left under the path
                // text equally.
                PanelCard(
                    title = "Depends on (${dependencies.size})",
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) {
                    // This text also appears when the selected path has no indexed entry, because
                    // the root effect clears both lists in that case.
                    if (dependencies.isEmpty()) {
                        Text(
                            text = "No dependencies found — re-index this project to (re)compute the dependency graph.",
                            color = AiTheme.colors.textSecondary,
                            style = AiTheme.type.body,
                        )
                    } else {
                        LazyColumn {
                            items(dependencies) { dependency ->
                                DependencyRow(dependency, Icons.Default.East, AiTheme.colors.accent, "Depends on")
                            }
                        }
                    }
                }
                PanelCard(
                    title = "Depended on by (${dependents.size})",
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) {
                    if (dependents.isEmpty()) {
                        Text(
                            text = "No dependents found",
                            color = AiTheme.colors.textSecondary,
                            style = AiTheme.type.body,
                        )
                    } else {
                        LazyColumn {
                            // Same row layout as the dependencies panel. Only the arrow icon, its
                            // tint and its description differ, so the direction of each edge reads
                            // from the icon.
                            items(dependents) { dependent ->
                                DependencyRow(dependent, Icons.Default.West, AiTheme.colors.info.fg, "Depended on by")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One dependency entry: a direction icon, a language badge derived from the file extension, and
 * the relative path on a single line cut with an ellipsis to fill the remaining width.
 */
@Composable
private fun DependencyRow(
    result: DependencyResult,
    leadingIcon: ImageVector,
    leadingTint: Color,
    leadingDesc: String,
) {
    // The label comes from the path alone, so a file's badge follows its extension whatever its
    // contents are.
    val label = languageLabel(result.relativePath)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The direction text doubles as the content description, so screen readers announce
        // "Depends on" or "Depended on by" for each row.
        Icon(
            leadingIcon,
            contentDescription = leadingDesc,
            tint = leadingTint,
            modifier = Modifier.size(14.dp),
        )
        Spacer(Modifier.width(AiSpacing.sm))
        LanguageBadge(label)
        Spacer(Modifier.width(AiSpacing.sm))
        Text(
            result.relativePath,
            style = AiTheme.type.codeSmall,
            color = AiTheme.colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}

/** Badge tinted with the language's identity color. */
@Composable
private fun LanguageBadge(label: String, modifier: Modifier = Modifier) {
    // The palette is looked up with the label in lower case, so "KOTLIN" becomes "kotlin" and
    // "C++" becomes "c++".
    val identity = AiPalette.language(label.lowercase())
    IdentityBadge(label, identity, modifier)
}

/**
 * Draws the label in the identity color over the same color at 14% alpha, in a small rounded box.
 * LanguageBadge, the dead-code result rows and DeadCodeRow all share it.
 */
@Composable
private fun IdentityBadge(label: String, identity: Color, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(AiRadius.xs))
            .background(identity.copy(alpha = 0.14f))
            .padding(horizontal = AiSpacing.xs + 2.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = AiTheme.type.overline,
            color = identity,
            maxLines = 1,
        )
    }
}

/** Maps a file's extension to a concise display name. */
private fun languageLabel(relativePath: String): String {
    // substringAfterLast('.', "") yields the empty string when the path has no dot. For example,
    // "Makefile" gives "" and "src/Main.KT" gives "kt".
    val ext = relativePath.substringAfterLast('.', "").lowercase()
    // Known extensions map to fixed names. "h" is grouped with C++ rather than C, no extension
    // gives "FILE", and anything else is upper-cased as is, so ".gitignore" shows "GITIGNORE".
    return when (ext) {
        "kt", "kts" -> "KOTLIN"
        "java" -> "JAVA"
        "py" -> "PYTHON"
        "js", "jsx" -> "JAVASCRIPT"
        "ts", "tsx" -> "TYPESCRIPT"
        "go" -> "GO"
        "rs" -> "RUST"
        "swift" -> "SWIFT"
        "c" -> "C"
        "cpp", "cc", "cxx", "hpp", "h" -> "C++"
        "cs" -> "C#"
        "rb" -> "RUBY"
        "php" -> "PHP"
        "scala" -> "SCALA"
        "dart" -> "DART"
        "" -> "FILE"
        else -> ext.uppercase()
    }
}

/**
 * Type-hierarchy search. The user types a name and presses Search, which launches runSearch to
 * fill the parents, children and suggestion lists. Picking a suggestion chip calls
 * onSuggestionPicked, which loads that symbol's hierarchy. All state is local and is discarded
 * when the tab changes.
 */
@Composable
private fun TypeHierarchyView(repository: AppDataRepository) {
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val parents = remember { mutableStateOf<List<TypeRelationResult>>(emptyList()) }
    val children = remember { mutableStateOf<List<TypeChildResult>>(emptyList()) }
    val similar = remember { mutableStateOf<List<SymbolSearchResult>>(emptyList()) }
    val didSearch = remember { mutableStateOf(false) }
    // Holds the last Search job so a new press can cancel it. Without this, a slow earlier search
    // could finish last and overwrite newer results.
    val searchJob = remember { mutableStateOf<Job?>(null) }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Type name") },
                singleLine = true,
            )
            // didSearch is set before the launch so the empty-result message can appear. The
            // previous job is cancelled first, and runSearch rethrows cancellation, so a cancelled
            // search neither logs an error nor clears the lists.
            PrimaryButton("Search", onClick = {
                didSearch.value = true
                searchJob.value?.cancel()
                searchJob.value = scope.launch { runSearch(repository, parents, children, similar, query.value) }
            })
        }
        // Parents are drawn eagerly with forEach, while children below go through a LazyColumn,
        // which suits a longer list of subtypes.
        if (parents.value.isNotEmpty()) {
            PanelCard(Modifier.fillMaxWidth(), "Parents / Supertypes") {
                parents.value.forEach { relation ->
                    Text(
                        "${relation.relationKind} ${relation.parentName}",
                        color = AiTheme.colors.textPrimary,
                        style = AiTheme.type.code,
                    )
                }
            }
        }
        // The title carries the child count. For example, three subtypes give "Children / Subtypes
        // (3)".
        if (children.value.isNotEmpty()) {
            PanelCard(Modifier.fillMaxWidth(), "Children / Subtypes (${children.value.size})") {
                LazyColumn {
                    val list = children.value
                    items(list) { c ->
                        Text(
                            c.childName,
                            color = AiTheme.colors.textPrimary,
                            style = AiTheme.type.body,
                        )
                    }
                }
            }
        }
        // didSearch stays true after the first press, so this message follows the live field text.
        // It shows whenever both lists are empty and the field is not blank, including while a
        // search is still running.
        if (didSearch.value && query.value.isNotBlank() &&
            parents.value.isEmpty() && children.value.isEmpty()
        ) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "No type hierarchy found for '${query.value}'",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
                // Suggestions are filled only when runSearch found neither parents nor children,
                // and they are cleared again once a suggestion's hierarchy loads.
                if (similar.value.isNotEmpty()) {
                    Text(
                        "Did you mean:",
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.caption,
                    )
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A chip click goes through onSuggestionPicked rather than searchJob, so
                        // it starts its own coroutine in this view's scope.
                        similar.value.forEach { sym ->
                            AssistChip(
                                onClick = {
                                    onSuggestionPicked(
                                        sym,
                                        scope,
                                        query,
                                        repository,
                                        parents,
                                        children,
                                        similar,
                                    )
                                },
                                label = { Text(sym.name) },
                                modifier = Modifier.heightIn(min = 32.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Type hierarchy — extends/implements (parents) and subtypes (children),
// with class suggestions when a name yields no direct results.
// --------------------------------------------------------------------------

/**
 * Reads what the user has typed into the search field.
 *
 * @param state the mutable state that holds the typed text
 * @return the current search text
 */
internal fun readSearchText(state: MutableState<String>): String = state.value

/**
 * Reads the parent types (what a class extends or implements) from state.
 *
 * @param state the mutable state that holds the parent results
 * @return the current parent results
 */
private fun readParents(state: MutableState<List<TypeRelationResult>>): List<TypeRelationResult> = state.value

/**
 * Reads the child types (subtypes of a class or interface) from state.
 *
 * @param state the mutable state that holds the child results
 * @return the current child results
 */
private fun readChildren(state: MutableState<List<TypeChildResult>>): List<TypeChildResult> = state.value

/**
 * Reads the suggestions shown when a type name yields no direct results.
 *
 * @param state the mutable state that holds the suggestion list
 * @return the current suggestions
 */
private fun readSuggestions(state: MutableState<List<SymbolSearchResult>>): List<SymbolSearchResult> =
    state.value

/**
 * Reads whether the search against the index is currently running.
 *
 * @param state the mutable state that tracks the busy flag
 * @return true if a search is in progress, false otherwise
 */
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

/**
 * Sets whether a search against the index is currently running.
 *
 * @param state the mutable state that tracks the busy flag
 * @param value true while searching, false when done
 */
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Queries the index for a type's parents and children, and when neither is
 * found, surfaces matching classes so the user can pick one.
 *
 * @param repository the data layer that answers hierarchy queries
 * @param parents mutable state that receives the parent types
 * @param children mutable state that receives the child types
 * @param suggestions mutable state that receives disambiguation choices
 * @param query the type name the user typed
 * @see showTypeHierarchyFor
 */
suspend fun runSearch(
    repository: AppDataRepository,
    parents: MutableState<List<TypeRelationResult>>,
    children: MutableState<List<TypeChildResult>>,
    suggestions: MutableState<List<SymbolSearchResult>>,
    query: String,
) {
    // Parents are fetched and written before children are requested, so both lists update one
    // after the other, not atomically.
    try {
        parents.value = repository.getParentsOfType(query)
        children.value = repository.getChildrenOfType(query)
        // Disambiguation only when a name couldn't be resolved directly: suggest
        // matching classes so users can tap the exact one they mean.
        val candidates = if (readParents(parents).isEmpty() && readChildren(children).isEmpty() && query.isNotBlank()) {
            runCatching { repository.searchSymbols(query, "class", limit = 5) }
                .getOrElse { e ->
                    Logger.w("ArchitectureScreen", "searchSymbols suggestion lookup failed", e)
                    emptyList()
                }
        } else {
            emptyList()
        }
        // Written on every successful pass, so a search that finds a hierarchy also clears the
        // suggestions left by an earlier miss.
        suggestions.value = candidates
    } catch (e: Exception) {
        // Cancellation is rethrown before logging, so cancelling the job ends the coroutine and
        // leaves the lists as they were at that moment instead of clearing them.
        if (e is CancellationException) throw e
        Logger.e("ArchitectureScreen", "Type hierarchy search failed for '$query'", e)
        parents.value = emptyList()
        children.value = emptyList()
        suggestions.value = emptyList()
    }
}

/**
 * Handles the user tapping Search: starts the busy indicator and runs the lookup
 * for the typed query.
 *
 * @param scope the coroutine scope used to launch the async lookup
 * @param busy the busy flag shown as a loading indicator
 * @param searchText mutable state for the search field text
 * @param repository the data layer that answers hierarchy queries
 * @param parents mutable state that receives the parent types
 * @param children mutable state that receives the child types
 * @param suggestions mutable state that receives disambiguation choices
 * @see runSearch
 */
fun onSearchSubmitted(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    searchText: MutableState<String>,
    repository: AppDataRepository,
    parents: MutableState<List<TypeRelationResult>>,
    children: MutableState<List<TypeChildResult>>,
    suggestions: MutableState<List<SymbolSearchResult>>,
) {
    // Busy is set before the launch so the flag is true as soon as the handler returns. The
    // finally block below resets it whether runSearch completes, fails or is cancelled.
    setBusy(busy, true)
    scope.launch {
        try {
            runSearch(repository, parents, children, suggestions, readSearchText(searchText))
        } finally {
            // runSearch already catches its own non-cancellation failures, so in practice this
            // mainly matters for normal completion and cancellation.
            setBusy(busy, false)
        }
    }
}

/**
 * Handles the user picking a suggested symbol: fills the search field with the
 * chosen name, clears the suggestions, and loads that type's hierarchy.
 *
 * @param result the symbol the user selected from the suggestions
 * @param scope the coroutine scope used to launch the async lookup
 * @param searchText mutable state for the search field text
 * @param repository the data layer that answers hierarchy queries
 * @param parents mutable state that receives the parent types
 * @param children mutable state that receives the child types
 * @param suggestions mutable state that receives disambiguation choices
 * @see showTypeHierarchyFor
 */
fun onSuggestionPicked(
    result: SymbolSearchResult,
    scope: CoroutineScope,
    searchText: MutableState<String>,
    repository: AppDataRepository,
    parents: MutableState<List<TypeRelationResult>>,
    children: MutableState<List<TypeChildResult>>,
    suggestions: MutableState<List<SymbolSearchResult>>,
) {
    // The field is updated first, so the text shown and any "no hierarchy" message name the picked
    // symbol while its hierarchy loads. The launched job is not stored, so a later Search press
    // does not cancel it.
    searchText.value = result.name
    scope.launch {
        showTypeHierarchyFor(result, repository, parents, children, suggestions)
    }
}

/**
 * Loads the hierarchy for a chosen symbol by its name.
 *
 * @param result the symbol whose hierarchy should be shown
 * @param repository the data layer that answers hierarchy queries
 * @param parents mutable state that receives the parent types
 * @param children mutable state that receives the child types
 * @param suggestions mutable state that receives disambiguation choices
 * @see runSearch
 */
suspend fun showTypeHierarchyFor(
    result: SymbolSearchResult,
    repository: AppDataRepository,
    parents: MutableState<List<TypeRelationResult>>,
    children: MutableState<List<TypeChildResult>>,
    suggestions: MutableState<List<SymbolSearchResult>>,
) {
    // Load the hierarchy for the chosen symbol's name.
    try {
        // Looks the type up by the suggestion's name alone, the same way a typed query would be.
        parents.value = repository.getParentsOfType(result.name)
        // A repository failure is caught below, and the suggestions are still cleared.
        children.value = repository.getChildrenOfType(result.name)
    } catch (e: Exception) {
        // On cancellation the rethrow skips the clearing line below, so the suggestions stay
        // visible. Every other outcome clears them.
        if (e is CancellationException) throw e
        Logger.e("ArchitectureScreen", "Type hierarchy load failed for '${result.name}'", e)
        parents.value = emptyList()
        children.value = emptyList()
    }
    // Reached after success and after a handled failure alike, which closes the "Did you mean" row
    // in both cases.
    suggestions.value = emptyList()
}


/**
 * Each entry carries its display label, for example Chat shows "Chat & Onboard".
 */
private enum class ArchTab(val label: String) {
    Overview("Overview"), Chat("Chat & Onboard"), DeadCode("Dead Code"),
}

/**
 * Dead-code tab. A summary banner counts all results by kind, icon buttons copy the filtered rows
 * as CSV and switch between a flat and a per-file view, and a name field plus kind chips narrow
 * the list. Filter state is local and keyed by remember, so the derived lists are recomputed only
 * when the results or a filter change.
 */
@Composable
private fun DeadCodeView(results: List<DeadCodeResult>, onCsvCopied: () -> Unit) {
    val copy = rememberClipboardCopy()
    var kindFilter by remember { mutableStateOf<String?>(null) }
    var symbolQuery by remember { mutableStateOf("") }
    var groupByFile by remember { mutableStateOf(false) }

    // Recomputed only when results change. Kinds ["function", "class", "function"] give ["class",
    // "function"], sorted with duplicates removed.
    val allKinds = remember(results) { results.map { it.kind }.distinct().sorted() }
    val filtered =
        remember(results, kindFilter, symbolQuery) {
            // A result is kept when it matches the kind filter (null means any kind) and its
            // symbol name contains the query, ignoring case. A blank query, spaces included, turns
            // the name check off. For example, "PARSE" matches "parseLine".
            results.filter { result ->
                (
                    kindFilter ==
                        null ||
                        result.kind == kindFilter
                ) &&
                    (symbolQuery.isBlank() || result.symbolName.contains(symbolQuery, ignoreCase = true))
            }
        }
    // Counts cover all results, not the filtered rows, so the banner and chip counts stay fixed
    // while filters change. Kinds ["function", "class", "function"] give function=2 and class=1.
    val countByKind = remember(results) { results.groupingBy { it.kind }.eachCount() }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val warning = AiTheme.colors.warning
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(AiRadius.md),
                color = warning.bg,
                border = BorderStroke(AiRadius.hairline, warning.border),
            ) {
                Row(
                    modifier =
                        Modifier.padding(
                            horizontal = AiSpacing.lg,
                            vertical = AiSpacing.md,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = "Unused code",
                        tint = warning.fg,
                    )
                    Spacer(Modifier.width(10.dp))
                    Column {
                        // The count is of all results. One result reads "Clean up 1 unused
                        // symbol", and zero or many use "symbols".
                        Text(
                            text = "Clean up ${results.size} unused ${if (results.size == 1) "symbol" else "symbols"}",
                            color = AiTheme.colors.textPrimary,
                            style = AiTheme.type.bodyStrong,
                        )
                        if (countByKind.isNotEmpty()) {
                            // Kinds are listed from most to least frequent, so the counts above
                            // read "function: 2 · class: 1".
                            Text(
                                text =
                                    countByKind.entries
                                        .sortedByDescending { it.value }
                                        .joinToString(" · ") { "${it.key}: ${it.value}" },
                                color = AiTheme.colors.textSecondary,
                                style = AiTheme.type.caption,
                            )
                        }
                    }
                }
            }
            // Exports only the filtered rows, so the CSV matches what the current filters show.
            // The snackbar callback runs right after the text is handed to the clipboard helper.
            FilledTonalIconButton(
                onClick = {
                    copyDeadCodeCsv(copy, filtered, onCsvCopied)
                },
                modifier = Modifier.size(MinTapTarget),
            ) {
                Icon(Icons.Default.IosShare, contentDescription = "Copy as CSV")
            }
            // Grouping toggle
            FilledTonalIconButton(
                onClick = { groupByFile = !groupByFile },
                modifier = Modifier.size(MinTapTarget),
            ) {
                // The icon and description show the action a press will take, not the current
                // mode.
                Icon(
                    imageVector = if (groupByFile) Icons.Default.Folder else Icons.AutoMirrored.Filled.List,
                    contentDescription = if (groupByFile) "Switch to flat view" else "Group by file",
                )
            }
        }

        // Symbol-name search
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each keystroke changes symbolQuery, which is a key of the filtered remember, so the
            // list refilters as the user types.
            OutlinedTextField(
                value = symbolQuery,
                onValueChange = { symbolQuery = it },
                modifier = Modifier.weight(1f),
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                label = { Text("Filter by symbol name…") },
                singleLine = true,
            )
        }

        // Kind filter chip row
        if (allKinds.isNotEmpty()) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // "All" is selected exactly when no kind filter is set, and pressing it clears the
                // filter.
                FilterChip(
                    selected = kindFilter == null,
                    onClick = { kindFilter = null },
                    label = { Text("All") },
                )
                // Pressing the active kind chip again clears the filter. Each label shows the
                // unfiltered count, for example "class (1)".
                allKinds.forEach { kind ->
                    FilterChip(
                        selected = kindFilter == kind,
                        onClick = { kindFilter = if (kindFilter == kind) null else kind },
                        label = { Text("$kind (${countByKind[kind] ?: 0})") },
                    )
                }
            }
        }

        // Two empty states are told apart: no results at all versus results hidden by filters.
        // Only the second offers a reset of both filters.
        if (filtered.isEmpty()) {
            if (results.isEmpty()) {
                // Nothing was found at all.
                EmptyStateView(
                    "All clear — no unreferenced symbols",
                    "Every symbol in this directory has at least one reference.",
                    Icons.Default.CheckCircle,
                )
            } else {
                // Filters are hiding results; offer a one-tap reset.
                EmptyStateView(
                    "No results match your filters",
                    "There are unused symbols here — try widening the filter.",
                    Icons.Default.FilterAltOff,
                    action = {
                        GhostButton(
                            "Clear filters",
                            onClick = {
                                symbolQuery = ""
                                kindFilter = null
                            },
                        )
                    },
                )
            }
        } else {
            if (groupByFile) {
                // groupBy keeps the filtered order inside each file group, while the file headers
                // are sorted by path string.
                val grouped = filtered.groupBy { it.relativePath }
                // Sorting gives a stable file order no matter what order the repository returned
                // results in.
                val files = grouped.keys.sorted()
                LazyColumn(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    files.forEach { file ->
                        val rows = grouped.getValue(file)
                        // Header keys carry a "header:" prefix to keep them apart from row keys.
                        // LazyColumn keys must be unique within the list.
                        item(key = "header:$file") {
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(top = AiSpacing.sm, bottom = AiSpacing.xs),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    Icons.Default.Description,
                                    contentDescription = "File group",
                                    modifier = Modifier.size(14.dp),
                                    tint = AiTheme.colors.accent,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    text = file,
                                    color = AiTheme.colors.accent,
                                    style = AiTheme.type.codeSmall,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    text = "(${rows.size})",
                                    color = AiTheme.colors.textSecondary,
                                    style = AiTheme.type.caption,
                                )
                            }
                        }
                        // Row keys join path, symbol name and line number, with a null line
                        // becoming the text "null". This relies on no two results sharing all
                        // three, since duplicate keys are not allowed in a LazyColumn.
                        items(
                            rows.size,
                            key = { i ->
                                val r = rows[i]; "$file:${r.symbolName}:${r.lineNumber}"
                            },
                        ) { index ->
                            DeadCodeResultRow(rows[index])
                        }
                    }
                }
            } else {
                // The flat list uses the same key scheme as the grouped one, with the path taken
                // from each row because no file group is in scope here.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    items(
                        filtered.size,
                        key = { i ->
                            val r = filtered[i]; "${r.relativePath}:${r.symbolName}:${r.lineNumber}"
                        },
                    ) { index ->
                        DeadCodeResultRow(filtered[index])
                    }
                }
            }
        }
    }
}

@Composable
private fun DeadCodeResultRow(result: DeadCodeResult) {
    // Compact row for the tab lists: the symbol name over its relative path, with a kind badge on
    // the right.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AiRadius.xs),
        color = AiTheme.colors.raised,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = result.symbolName,
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.bodyStrong,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = result.relativePath,
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.codeSmall,
                )
            }
            // The badge text is the upper-cased kind, while the color lookup gets the kind exactly
            // as stored.
            IdentityBadge(result.kind.uppercase(), AiPalette.symbolKind(result.kind))
        }
    }
}

// This file holds part of the ArchitectureScreen file: the dead-code list, its rows and some state helpers.

// Clears the filter when the same kind is picked again, otherwise selects it.
private fun toggleDeadCodeQuery(s: String, state: MutableState<String?>){
    // For example, with "class" stored, passing "class" stores null and passing "function" stores
    // "function".
    val check = readDeadCodeQuery(state) == s;
    if (check) { state.value = null; } else state.value = s;
}

@Composable
private fun KindCountText(label: String, counts: Map<String,Int>) {
    // A label missing from the map counts as zero, so "field" with no entry renders "field (0)".
    val c = counts[label] ?: 0;
    Text(text= "${label} (${c})");
}

// region Dead code section

private fun readDeadCodeQuery(state: MutableState<String?>): String? = state.value
private fun readDeadCodeSelection(state: MutableState<String?>): String? = state.value
/**
 * The read and write helpers here return or store the holder value as is, with no checks.
 */
private fun readDeadCodeExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun writeDeadCodeExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
fun DeadCodeRow(item: DeadCodeResult) {
    PanelCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(AiSpacing.md)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Warning,
                contentDescription = "Unused symbol",
                tint = AiTheme.colors.warning.fg,
                modifier = Modifier.size(16.dp)
            );
            Spacer(modifier = Modifier.width(AiSpacing.sm));
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IdentityBadge(item.kind.uppercase(), AiPalette.symbolKind(item.kind));
                    Spacer(modifier = Modifier.width(AiSpacing.sm));
                    Text(text = item.symbolName, style = AiTheme.type.code, color = AiTheme.colors.textPrimary);
                };
                // The signature line appears only when the signature is non-null and not blank,
                // and is cut to one line with an ellipsis.
                item.signature?.takeIf { it.isNotBlank() }?.let { Text(text = it, style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis) };
                // The location is the path plus ":line" when a line number exists. For example
                // "src/A.kt:42", or just "src/A.kt" when the line is null.
                Text(text = item.relativePath + (item.lineNumber?.let { ":$it" } ?: ""), style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary);
            }
        }
    }
}

/**
 * Builds one CSV text with a header row and one line per result, passes it to the clipboard
 * function, logs the row count, then calls onIndex, which the tab wires to its snackbar callback.
 */
private fun copyDeadCodeCsv(onCopyToClipboard: (String) -> Unit, results:List<DeadCodeResult>, onIndex: () -> Unit) {
    val builder = StringBuilder("kind,name,file,line,signature\n");
    for(item in results) {
        // Commas and newlines in the signature become spaces instead of being quoted. For example,
        // "fun foo(a, b)" becomes "fun foo(a  b)", which keeps the field count at five.
        val sig = item.signature?.replace(",", " ")?.replace("\n", " ") ?: "";
        // A null line number gives an empty field. Otherwise the number is written as is.
        val line = item.lineNumber ?: "";
        builder.append("${item.kind},${item.symbolName},${csvField(item.relativePath)},${line},${sig}").append('\n');
    }
    onCopyToClipboard(builder.toString());
    Logger.i("ArchitectureScreen", "Copied dead-code CSV (${results.size} rows) to clipboard");
    // Called after the copy and the log, so the confirmation follows the clipboard write.
    onIndex();
}

/**
 * Quotes a value only when it holds a comma, a double quote or a newline, and doubles any inner
 * quotes. For example, say"hi".kt becomes "say""hi"".kt".
 */
private fun csvField(value: String): String =
    if (value.any { it == ',' || it == '"' || it == '\n' }) "\"" + value.replace("\"", "\"\"") + "\"" else value

// endregion

// region Indexed directories section

private fun setIndexedDirectories(state: MutableState<List<IndexedDirectory>>, list: List<IndexedDirectory>) { state.value = list}

/**
 * Stores the given value, null included, straight into the holder.
 */
private fun setTimestamp(state: MutableState<Long?>, value: Long?) { state.value = value }

// endregion
