/*
 * Renders a two-panel symbol browser backed by AppDataRepository: the left panel lists indexed
 * files for a chosen directory, and the right panel lists the structure entries of the file the
 * user picks. The directory choice drives loadFiles, and a file click sets selectedFilePath and
 * calls loadSymbols. Both loaders write into remembered state, which each panel then filters
 * locally by search text or symbol kind. Each loader captures its input before the suspend call
 * and drops the result if the selection has since changed, so a slow response cannot overwrite a
 * newer choice. SymbolRow draws one entry with its kind badge, its signature or name, and its line
 * number.
 */
package com.seldaro.ai.ui.screens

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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Functions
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.SearchBar
import com.seldaro.ai.ui.components.SymbolKindBadge
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

import kotlinx.coroutines.launch

/**
 * Symbol Browser — Shows all indexed symbols across files.
 * Two-panel layout: left panel = file list, right panel = symbol list for selected file.
 */
@Composable
fun SymbolBrowserScreen(
    repository: AppDataRepository,
    modifier: Modifier = Modifier,
    onSymbolClick: ((FileStructureEntry) -> Unit)? = null
) {
    // Coroutines launched from this scope are tied to this composable and are cancelled when it
    // leaves the composition, so pending loads stop writing into its state.
    val scope = rememberCoroutineScope()

    // State
    var directories by remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    // null means no directory filter; this value is passed to listFiles and is also the key of the
    // effect that reloads files.
    var selectedDirectoryId by remember { mutableStateOf<Long?>(null) }
    var files by remember { mutableStateOf<List<FileListResult>>(emptyList()) }
    // Holds a file's fullPath, not its relativePath; it is set before loadSymbols runs, so the
    // loader's staleness check compares against the newest pick.
    var selectedFilePath by remember { mutableStateOf<String?>(null) }
    var symbols by remember { mutableStateOf<List<FileStructureEntry>>(emptyList()) }
    // null shows every kind; otherwise only entries whose kind equals this string are listed and
    // counted.
    var symbolKindFilter by remember { mutableStateOf<String?>(null) }
    var fileSearchText by remember { mutableStateOf("") }

    fun loadFiles() {
        scope.launch {
            // Snapshot of the selection at launch time; if the user switches directories while
            // listFiles is suspended, the comparisons below discard that outdated result or error
            // instead of replacing the newer list.
            val dirId = selectedDirectoryId
            try {
                // At most 500 files are fetched per load. selectedDirectoryId is null when "All
                // projects" is chosen. On any exception the list is cleared.
                val result = repository.listFiles(dirId, limit = 500)
                if (dirId == selectedDirectoryId) files = result
            } catch (e: Exception) {
                if (dirId == selectedDirectoryId) files = emptyList()
            }
        }
    }

    fun loadSymbols(filePath: String) {
        scope.launch {
            try {
                val result = repository.getFileStructure(filePath)
                // A later click may have selected another file while this request ran; returning
                // here keeps that file's symbols from being replaced by this one's.
                if (filePath != selectedFilePath) return@launch
                symbols = result
                // The kind filter is cleared for each newly loaded file because the previous
                // file's kind may not occur in this one, which would leave the list empty.
                symbolKindFilter = null
            } catch (e: Exception) {
                // An error for a file that is no longer selected is ignored; for the current file
                // the list is emptied and the filter reset.
                if (filePath == selectedFilePath) {
                    symbols = emptyList()
                    symbolKindFilter = null
                }
            }
        }
    }

    // Load data on mount
    LaunchedEffect(Unit) {
        // Directories are fetched once when the screen enters composition, then files for the
        // current selection are loaded.
        directories = repository.fetchAllDirectories()
        loadFiles()
    }

    // Keyed on the selection, so every change, from the dropdown or from ActiveProjectScope,
    // restarts this effect and reloads the file list.
    LaunchedEffect(selectedDirectoryId) {
        loadFiles()
    }

    // Receives the directory list and a callback that overwrites selectedDirectoryId, so a scope
    // it reports changes the selection exactly as the dropdown does.
    ActiveProjectScope(
        directories = directories,
        onScope = { selectedDirectoryId = it }
    )

    Row(
        modifier = modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Left panel: file list
        Column(
            modifier = Modifier
                .width(280.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Directory filter
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)
            ) {
                Icon(
                    imageVector = Icons.Filled.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = AiTheme.colors.textTertiary
                )
                // Open state for the directory menu; the Box below anchors the DropdownMenu to the
                // button so the menu opens at it.
                var selectedDirectoryExpanded by remember { mutableStateOf(false) }
                Box(modifier = Modifier.weight(1f)) {
                    TextButton(onClick = { selectedDirectoryExpanded = true }) {
                        // When the id is null or matches no loaded directory, the label falls back
                        // to "All projects".
                        val selectedDir = directories.find { it.id == selectedDirectoryId }
                        Text(
                            text = selectedDir?.name ?: "All projects",
                            style = AiTheme.type.body,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Icon(
                            imageVector = Icons.Filled.ArrowDropDown,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                    DropdownMenu(
                        expanded = selectedDirectoryExpanded,
                        onDismissRequest = { selectedDirectoryExpanded = false }
                    ) {
                        DropdownMenuItem(
                            text = { Text("All projects") },
                            onClick = {
                                selectedDirectoryId = null
                                selectedDirectoryExpanded = false
                            }
                        )
                        // One entry per loaded directory; choosing it sets selectedDirectoryId,
                        // which triggers the reload effect.
                        directories.forEach { dir ->
                            DropdownMenuItem(
                                text = { Text(dir.name) },
                                onClick = {
                                    selectedDirectoryId = dir.id
                                    selectedDirectoryExpanded = false
                                }
                            )
                        }
                    }
                }
            }

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // File search filter
            SearchBar(
                query = fileSearchText,
                onQueryChange = { fileSearchText = it },
                placeholder = "Filter files...",
                modifier = Modifier.padding(horizontal = AiSpacing.sm, vertical = 6.dp)
            )

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // Filtered file list
            val filteredFiles = remember(files, fileSearchText) {
                // Files with a symbolCount of zero are dropped before the text filter, so they
                // never appear and are not counted in the footer.
                val withSymbols = files.filter { it.symbolCount > 0 }
                if (fileSearchText.isNotEmpty()) {
                    withSymbols.filter {
                        // Case-insensitive substring match on the relative path: the query "Main"
                        // keeps "src/app/main.kt" because both sides are lowercased before
                        // contains.
                        it.relativePath.lowercase().contains(fileSearchText.lowercase())
                    }
                } else withSymbols
            }

            // This state also appears when files were loaded but none has symbols, or none matches
            // the search text.
            if (filteredFiles.isEmpty()) {
                EmptyStateView(
                    title = "No files with symbols",
                    description = "Index some directories first",
                    icon = Icons.Filled.Description
                )
            } else {
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Items are keyed by fullPath, and Compose requires keys to be unique within a
                    // list, so each fullPath may appear only once in filteredFiles.
                    items(filteredFiles, key = { it.fullPath }) { file ->
                        Text(
                            text = file.relativePath,
                            style = AiTheme.type.code,
                            color = AiTheme.colors.textPrimary,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The path is stored before the load starts; the previous
                                    // file's symbols stay visible until loadSymbols replaces them.
                                    selectedFilePath = file.fullPath
                                    loadSymbols(file.fullPath)
                                }
                                .padding(
                                    horizontal = AiSpacing.md,
                                    vertical = AiSpacing.xs
                                )
                        )
                    }
                }
            }

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // Footer: count
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "${filteredFiles.size} files",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary
                )
                // Sums symbolCount over the filtered files only, so two shown files with 3 and 5
                // symbols read "8 symbols".
                Text(
                    text = "${filteredFiles.sumOf { it.symbolCount }} symbols",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary
                )
            }
        }

        VerticalDivider(color = AiTheme.colors.border)

        // Right panel: symbol list
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
        ) {
            if (selectedFilePath == null) {
                EmptyStateView(
                    title = "Select a File",
                    description = "Choose a file from the list to browse its symbols",
                    icon = Icons.Filled.Description
                )
            } else {
                // Looked up in the current file list, which may no longer contain this file after
                // the directory changes; the header then shows an empty relative path.
                val selectedFile = files.find { it.fullPath == selectedFilePath }

                // File header
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Description,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = AiTheme.colors.accent
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        // The !! is needed because a delegated var cannot be smart-cast, though
                        // the null case is handled by the branch above. substringAfterLast returns
                        // the whole string when there is no slash, so "/src/Main.kt" shows
                        // "Main.kt" and "Main.kt" stays as is.
                        Text(
                            text = selectedFilePath!!.substringAfterLast('/'),
                            style = AiTheme.type.heading,
                            color = AiTheme.colors.textPrimary,
                            maxLines = 1
                        )
                        Text(
                            text = selectedFile?.relativePath ?: "",
                            style = AiTheme.type.codeSmall,
                            color = AiTheme.colors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Kind filter dropdown
                    val kinds = remember(symbols) {
                        // Distinct kinds in sorted order, so entries of kinds function, class,
                        // function give the menu items class and function.
                        symbols.map { it.kind }.distinct().sorted()
                    }
                    // The chip is hidden when the file has no symbols; its expanded state is
                    // remembered inside this branch, so it is lost whenever the branch leaves
                    // composition.
                    if (kinds.isNotEmpty()) {
                        var symbolKindExpanded by remember { mutableStateOf(false) }
                        Box {
                            // With the filter "function" and 4 matching entries the label reads
                            // "function (4)"; without a filter it shows the total, such as "All
                            // (12)".
                            FilterChip(
                                selected = symbolKindFilter != null,
                                onClick = { symbolKindExpanded = true },
                                label = {
                                    Text(
                                        if (symbolKindFilter != null)
                                            "$symbolKindFilter (${symbols.count { it.kind == symbolKindFilter }})"
                                        else "All (${symbols.size})",
                                        style = AiTheme.type.caption
                                    )
                                },
                                modifier = Modifier.height(28.dp)
                            )
                            DropdownMenu(
                                expanded = symbolKindExpanded,
                                onDismissRequest = { symbolKindExpanded = false }
                            ) {
                                DropdownMenuItem(
                                    text = { Text("All (${symbols.size})") },
                                    onClick = { symbolKindFilter = null; symbolKindExpanded = false }
                                )
                                // Each item counts the entries of its kind by scanning the whole
                                // symbols list.
                                kinds.forEach { kind ->
                                    DropdownMenuItem(
                                        text = { Text("$kind (${symbols.count { it.kind == kind }})") },
                                        onClick = { symbolKindFilter = kind; symbolKindExpanded = false }
                                    )
                                }
                            }
                        }
                    }
                }

                HorizontalDivider(color = AiTheme.colors.borderSubtle)

                // Filtered symbols
                val filteredSymbols = remember(symbols, symbolKindFilter) {
                    if (symbolKindFilter != null) symbols.filter { it.kind == symbolKindFilter }
                    else symbols
                }

                // Symbol count
                Text(
                    text = "${filteredSymbols.size} symbols",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                    modifier = Modifier.padding(horizontal = AiSpacing.lg, vertical = AiSpacing.xs)
                )

                // Reached when the file has no structure entries, when its load failed, or when
                // the kind filter matches nothing.
                if (filteredSymbols.isEmpty()) {
                    EmptyStateView(
                        title = "No Symbols",
                        description = "No symbols match the filter",
                        icon = Icons.Filled.Functions
                    )
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // No item key is given, so rows are tracked by position. Every row
                        // receives a non-null onClick lambda, so SymbolRow always applies its
                        // press modifier; when onSymbolClick is null the press simply invokes
                        // nothing.
                        itemsIndexed(filteredSymbols) { _, entry ->
                            SymbolRow(
                                symbol = entry,
                                onClick = { onSymbolClick?.invoke(entry) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Individual symbol row in the symbol browser */
@Composable
private fun SymbolRow(
    symbol: FileStructureEntry,
    onClick: (() -> Unit)? = null
) {
    // The press modifier is added only for a non-null onClick and is applied before padding, so
    // the pressable area includes the padded space.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    Modifier.seldaroPress(onClick = onClick)
                } else Modifier
            )
            .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        SymbolKindBadge(kind = symbol.kind)

        Column(modifier = Modifier.weight(1f)) {
            // A non-empty signature replaces the name; for a null or empty signature the kind and
            // name are shown side by side, so the entry still displays its identifier.
            if (!symbol.signature.isNullOrEmpty()) {
                Text(
                    text = symbol.signature,
                    style = AiTheme.type.code,
                    color = AiTheme.colors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    Text(symbol.kind, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                    Text(symbol.name, style = AiTheme.type.code, color = AiTheme.colors.textPrimary)
                }
            }
        }

        symbol.lineNumber?.let { line ->
            Surface(
                shape = RoundedCornerShape(AiRadius.xs),
                color = AiTheme.colors.panelAlt
            ) {
                Text(
                    text = ":$line",
                    style = AiTheme.type.codeSmall,
                    color = AiTheme.colors.textTertiary,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
    }
}
