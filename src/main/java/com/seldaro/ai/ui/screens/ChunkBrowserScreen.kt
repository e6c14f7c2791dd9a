/*
 * Shows stored code chunks in two panes: a sidebar with a project dropdown, a text filter and the
 * files that have chunks, and a detail pane listing the selected file's chunks with an optional
 * kind filter. All screen state lives in remembered mutable state inside ChunkBrowserScreen, and
 * every filtered list is derived from it with remember keyed on its inputs. Loads run through
 * loadFiles and loadChunks in the screen's coroutine scope, and results come back through
 * callbacks. Each callback compares the id or path it was started for against the current
 * selection and drops the result if they differ, so a slow earlier load cannot overwrite a newer
 * choice.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.SearchBar
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Chunk browser. The left sidebar pairs a project filter with the files that
 * have chunks; the right panel shows the chunks extracted from the selected
 * file, filterable by symbol kind. All reads go through [AppDataRepository].
 */
@Composable
fun ChunkBrowserScreen(
    repository: AppDataRepository,
    modifier: Modifier = Modifier
) {
    // Coroutines from this scope outlive restarts of the keyed effect below but are cancelled when
    // the screen leaves composition; both load helpers launch into it.
    val scope = rememberCoroutineScope()
    var directories by remember { mutableStateOf(listOf<IndexedDirectory>()) }
    // Null means all projects; the value is passed unchanged to listFilesWithChunks and also
    // drives the dropdown label.
    var selectedDirectoryId by remember { mutableStateOf<Long?>(null) }
    var files by remember { mutableStateOf(listOf<FileListResult>()) }
    // Holds a file's fullPath, which serves as the identity that guards incoming chunk results and
    // marks the highlighted sidebar row.
    var selectedFilePath by remember { mutableStateOf<String?>(null) }
    var chunks by remember { mutableStateOf(listOf<CodeChunk>()) }
    // Null shows every kind; any non-null value keeps only chunks whose kind equals it exactly.
    var kindFilter by remember { mutableStateOf<String?>(null) }
    var searchText by remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        // The fetched directories feed both the dropdown items and the label lookup by id.
        directories = repository.fetchAllDirectories()
        // Loads run in the composition scope, not the effect's scope, so they are not cancelled
        // when a key changes. A result is kept only if its project is still the selected one.
        val directoryId = selectedDirectoryId
        loadFiles(scope, repository, directoryId) { if (directoryId == selectedDirectoryId) files = it }
    }

    // Receives the directory list and a setter; any write to selectedDirectoryId through it
    // restarts the keyed effect below.
    ActiveProjectScope(directories) { selectedDirectoryId = it }

    // Restarts whenever the selected project changes. For example, if the user picks project 3 and
    // then 5 before the first load returns, the result for 3 arrives while the selection is 5,
    // fails the comparison and is discarded.
    LaunchedEffect(selectedDirectoryId) {
        val directoryId = selectedDirectoryId
        loadFiles(scope, repository, directoryId) { if (directoryId == selectedDirectoryId) files = it }
    }

    Row(modifier.fillMaxSize()) {
        // Sidebar: directory filter + files with chunks
        Column(Modifier.width(280.dp).fillMaxHeight()) {
            // Whether the project dropdown is open; it is local to the sidebar and closed by
            // dismissal or by any item click.
            var directoryMenu by remember { mutableStateOf(false) }
            Row(
                Modifier.fillMaxWidth()
                    .padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.Folder, contentDescription = null,
                    modifier = Modifier.size(16.dp), tint = AiTheme.colors.textTertiary
                )
                Box(Modifier.weight(1f)) {
                    TextButton(onClick = { directoryMenu = true }) {
                        // Falls back to "All projects" both when nothing is selected and when the
                        // selected id is not in the loaded directories.
                        val label = directories.firstOrNull { it.id == selectedDirectoryId }?.name
                            ?: "All projects"
                        Text(label, style = AiTheme.type.body, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Icon(Icons.Default.ArrowDropDown, contentDescription = null, modifier = Modifier.size(16.dp))
                    }
                    // The first item clears the selection back to null; after it comes one item
                    // per directory in list order.
                    DropdownMenu(expanded = directoryMenu, onDismissRequest = { directoryMenu = false }) {
                        DropdownMenuItem(
                            text = {
                                Text("All projects")
                            },
                            onClick = {
                                selectedDirectoryId = null
                                directoryMenu = false
                            }
                        )
                        directories.forEach { directory ->
                            DropdownMenuItem(
                                text = {
                                    Text(directory.name)
                                },
                                onClick = {
                                    selectedDirectoryId = directory.id
                                    directoryMenu = false
                                }
                            )
                        }
                    }
                }
            }
            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            SearchBar(
                query = searchText,
                onQueryChange = { searchText = it },
                placeholder = "Filter files...",
                modifier = Modifier.padding(horizontal = AiSpacing.sm, vertical = 6.dp)
            )
            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // Recomputed only when files or searchText change. The match is a case-insensitive
            // substring test on relativePath, so "Util" matches "src/util/io.kt"; an empty query
            // returns the list as is.
            val filteredFiles = remember(files, searchText) {
                val q = searchText
                if (q.isEmpty()) files
                else files.filter { it.relativePath.lowercase().contains(q.lowercase()) }
            }
            // The same empty state appears whether no files were loaded or the filter matched none
            // of them.
            if (filteredFiles.isEmpty()) {
                EmptyStateView(
                    title = "No files with chunks",
                    description = "Index some directories first",
                    icon = Icons.AutoMirrored.Filled.FormatAlignLeft
                )
            } else {
                LazyColumn(Modifier.weight(1f)) {
                    // Rows are keyed by fullPath, so each fullPath must be unique within the list;
                    // keys keep row identity stable as the filter narrows the list.
                    items(filteredFiles.size, key = { filteredFiles[it].fullPath }) { index ->
                        val file = filteredFiles[index]
                        val isSelected = selectedFilePath == file.fullPath
                        Row(
                            Modifier.fillMaxWidth()
                                .background(if (isSelected) AiTheme.colors.accent.copy(alpha = 0.12f) else Color.Transparent)
                                .clickable {
                                    // The selection is set before the load starts, so the guards
                                    // below compare against this path. A later click on another
                                    // file makes this load's results fail both guards.
                                    selectedFilePath = file.fullPath
                                    // Each of the two callbacks checks the selection on its own,
                                    // so chunks and kind filter are each applied only if this file
                                    // is still selected when the load finishes.
                                    loadChunks(
                                        scope, repository,
                                        { if (selectedFilePath == file.fullPath) chunks = it },
                                        { if (selectedFilePath == file.fullPath) kindFilter = it },
                                        file.fullPath
                                    )
                                }
                                .padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
                            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The dot color comes from the file's language through the palette.
                            val sourceColor = AiPalette.language(file.language)
                            Box(Modifier.size(8.dp).background(sourceColor, CircleShape))
                            Column(Modifier.weight(1f)) {
                                // Shows the part after the last '/'; a path without any '/' is
                                // shown whole.
                                Text(
                                    file.relativePath.substringAfterLast('/'),
                                    color = if (isSelected) AiTheme.colors.textPrimary else AiTheme.colors.textSecondary,
                                    style = AiTheme.type.body,
                                    overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
                                )
                                // The full relative path is shown as a second line under the file
                                // name, unless it is empty.
                                if (file.relativePath.isNotEmpty()) {
                                    Text(
                                        file.relativePath,
                                        color = AiTheme.colors.textTertiary,
                                        style = AiTheme.type.caption,
                                        overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
                                    )
                                }
                            }
                            // The badge shows the file's symbolCount, which is also what the
                            // footer adds up.
                            Text(
                                "${file.symbolCount}",
                                modifier = Modifier.background(AiTheme.colors.accent, RoundedCornerShape(AiRadius.sm))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = Color.White,
                                style = AiTheme.type.caption
                            )
                        }
                        HorizontalDivider(color = AiTheme.colors.borderSubtle, thickness = AiRadius.hairline)
                    }
                }
            }
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Both footer figures cover only the filtered files; for three files with 4, 0 and
                // 7 symbols it reads "3 files" and "11 chunks".
                Text("${filteredFiles.size} files", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                Text(
                    "${filteredFiles.sumOf { it.symbolCount }} chunks",
                    style = AiTheme.type.caption, color = AiTheme.colors.textSecondary
                )
            }
        }

        VerticalDivider(color = AiTheme.colors.border)

        // Detail: chunks for the selected file
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // Copied into a local so the null check below smart-casts it for the rest of the
            // column.
            val path = selectedFilePath
            if (path == null) {
                EmptyStateView(
                    title = "Select a File",
                    description = "Choose a file from the list to browse its chunks",
                    icon = Icons.AutoMirrored.Filled.FormatAlignLeft
                )
                // Returns from the Column content only, so the header and chunk list are skipped
                // while the sidebar still renders.
                return@Column
            }

            val fileName = path.substringAfterLast('/')
            // Looks in the unfiltered file list; if the selected path is not in the current files,
            // for example after switching projects, the subtitle becomes an empty string.
            val relativePath = files.firstOrNull { it.fullPath == path }?.relativePath.orEmpty()
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.Description, contentDescription = null,
                    modifier = Modifier.size(18.dp), tint = AiTheme.colors.accent
                )
                Column(Modifier.weight(1f)) {
                    Text(fileName, color = AiTheme.colors.textPrimary, style = AiTheme.type.heading, maxLines = 1)
                    Text(
                        relativePath,
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.codeSmall,
                        overflow = TextOverflow.Ellipsis, maxLines = 1
                    )
                }

                // Distinct kinds in sorted order, rebuilt only when chunks change; ["function",
                // "class", "function"] gives ["class", "function"].
                val kinds = remember(chunks) {
                    chunks.map { it.kind }.distinct().sorted()
                }
                // With no chunks loaded there is nothing to filter, so the chip and its menu are
                // not shown.
                if (kinds.isNotEmpty()) {
                    Box {
                        var kindMenu by remember { mutableStateOf(false) }
                        // The chip shows as selected while a kind filter is active, and its label
                        // shows either that kind or the total chunk count.
                        FilterChip(
                            selected = kindFilter != null,
                            onClick = { kindMenu = true },
                            label = {
                                Text(
                                    kindFilter ?: "All (${chunks.size})",
                                    style = AiTheme.type.caption
                                )
                            },
                            modifier = Modifier.height(28.dp)
                        )
                        DropdownMenu(expanded = kindMenu, onDismissRequest = { kindMenu = false }) {
                            DropdownMenuItem(
                                text = {
                                    Text("All (${chunks.size})")
                                },
                                onClick = {
                                    kindFilter = null
                                    kindMenu = false
                                }
                            )
                            // Each menu item counts its kind with a full pass over chunks, so a
                            // file with 3 function chunks and 1 class chunk shows "class (1)" and
                            // "function (3)".
                            kinds.forEach { kind ->
                                val count = chunks.count { it.kind == kind }
                                DropdownMenuItem(
                                    text = {
                                        Text("$kind ($count)")
                                    },
                                    onClick = {
                                        kindFilter = kind
                                        kindMenu = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // Recomputed only when chunks or kindFilter change; a null filter returns the loaded
            // list itself.
            val filteredChunks = remember(chunks, kindFilter) {
                val kind = kindFilter
                if (kind == null) chunks else chunks.filter { it.kind == kind }
            }
            // Also reached when a file has no chunks at all, not only when the kind filter
            // excludes every chunk.
            if (filteredChunks.isEmpty()) {
                EmptyStateView(
                    title = "No Chunks",
                    description = "No chunks match the filter",
                    icon = Icons.AutoMirrored.Filled.FormatAlignLeft
                )
                return@Column
            }

            LazyColumn(Modifier.fillMaxSize()) {
                // Items carry no key, so rows are identified by their position in the filtered
                // list.
                items(filteredChunks.size) { index ->
                    ChunkRow(filteredChunks[index])
                    HorizontalDivider(color = AiTheme.colors.borderSubtle)
                }
            }
        }
    }
}

/**
 * Any failure is swallowed and an empty list is delivered, so a failed reload shows no files.
 */
private fun loadFiles(
    scope: CoroutineScope,
    repository: AppDataRepository,
    directoryId: Long?,
    onLoaded: (List<FileListResult>) -> Unit
) {
    // The result of listFilesWithChunks goes straight to onLoaded; any staleness check is left to
    // the caller's callback.
    scope.launch {
        try {
            onLoaded(repository.listFilesWithChunks(directoryId))
        } catch (error: Exception) {
            // Clear the list rather than keep another project's files.
            onLoaded(emptyList())
        }
    }
}

/**
 * On failure, the chunks are cleared and the kind filter is reset.
 */
private fun loadChunks(
    scope: CoroutineScope,
    repository: AppDataRepository,
    onLoaded: (List<CodeChunk>) -> Unit,
    onKindReset: (String?) -> Unit,
    fullPath: String
) {
    // Chunks are delivered before the kind reset in both branches, so a new file's list and a
    // cleared filter arrive together.
    scope.launch {
        try {
            // Chunks are looked up by the file record's id, so the path is resolved to a file
            // record first.
            val file = repository.fetchFileByPath(fullPath)
            // A path with no file record yields an empty list rather than an error, which leads to
            // the "No Chunks" empty state.
            onLoaded(if (file == null) emptyList() else repository.listChunksForFile(file.id))
            onKindReset(null)
        } catch (error: Exception) {
            // Clear the list rather than keep another file's chunks.
            onLoaded(emptyList())
            onKindReset(null)
        }
    }
}

/**
 * Draws one chunk: a header with kind badge, optional name and line range, then a boxed, truncated
 * preview of its content.
 */
@Composable
private fun ChunkRow(chunk: CodeChunk) {
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The badge text uses the kind color and its background the same color at low alpha.
            val kindColor = AiPalette.symbolKind(chunk.kind)
            Surface(
                shape = RoundedCornerShape(AiRadius.xs),
                color = kindColor.copy(alpha = 0.14f)
            ) {
                Text(
                    chunk.kind,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = kindColor,
                    style = AiTheme.type.overline
                )
            }
            // The name and its weight(1f) appear only when the name is non-null, so an unnamed
            // chunk has its line range placed right after the kind badge.
            chunk.name?.let {
                Text(
                    it,
                    modifier = Modifier.weight(1f),
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.code,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }
            Surface(
                shape = RoundedCornerShape(AiRadius.xs),
                color = AiTheme.colors.panelAlt
            ) {
                // Shows the chunk's line span, for example "L12-40" for startLine 12 and endLine
                // 40.
                Text(
                    "L${chunk.startLine}-${chunk.endLine}",
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = AiTheme.colors.textTertiary,
                    style = AiTheme.type.codeSmall
                )
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AiRadius.sm),
            color = AiTheme.colors.panelAlt,
            border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle)
        ) {
            val content = chunk.content
            // Content longer than 300 characters is cut to its first 300 plus "...", so 450
            // characters become 303 while exactly 300 stay untouched. The Text below further
            // limits the preview to 12 lines.
            val snippet = if (content.length > 300) content.take(300) + "..." else content
            Text(
                snippet,
                modifier = Modifier.padding(AiSpacing.sm),
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.codeSmall,
                overflow = TextOverflow.Ellipsis, maxLines = 12
            )
        }
    }
}
