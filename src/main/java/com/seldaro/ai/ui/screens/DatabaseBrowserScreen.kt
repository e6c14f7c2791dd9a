/*
 * Shows one of ten index tables at a time as a paged grid with a search box, reading rows through
 * AppDataRepository. The composable keeps the selected table, page, filter and loaded results in
 * Compose state, and a keyed LaunchedEffect calls loadData whenever the table, page or debounced
 * filter changes. loadData writes columns, rows, total count and error text back through the
 * setter lambdas it is given, and the grid recomposes from them. The symbols table is filtered by
 * the repository query, while every other table is filtered only within the page already loaded.
 * columnWidth and isNumericColumn give each column its width and alignment, in the header and in
 * the body alike.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DeviceHub
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Browses database tables with pagination and search.
 */
@Composable
fun DatabaseBrowserScreen(repository: AppDataRepository, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // The position of each name is the table index that tableIcons and the when in loadData also
    // use, so all three lists must keep the same order and length.
    val tableNames = remember { listOf("directories", "files", "symbols", "chunks", "imports", "file_dependencies", "cross_references", "type_relations", "call_edges", "file_metrics") }
    val tableIcons = remember {
        listOf(
            Icons.Default.Folder, Icons.Default.Description, Icons.Default.Functions, Icons.AutoMirrored.Filled.FormatAlignLeft,
            Icons.Default.Download, Icons.Default.DeviceHub,
            Icons.Default.Link, Icons.Default.AccountTree,
            Icons.AutoMirrored.Filled.CallMade, Icons.Default.Assessment,
        )
    }

    // Only the table index survives recreation through rememberSaveable; page, filter and loaded
    // data use plain remember, so after recreation they start again from page 0 with no filter.
    var selectedTable by rememberSaveable { mutableStateOf(0) }
    var columns by remember { mutableStateOf(listOf<String>()) }
    var rows by remember { mutableStateOf(listOf<Map<String, String?>>()) }
    var currentPage by remember { mutableStateOf(0) }
    var rowCount by remember { mutableStateOf(0) }
    var searchFilter by remember { mutableStateOf("") }
    var debouncedFilter by remember { mutableStateOf("") }
    // One page size drives the repository limit and offset, the row numbers and the page
    // arithmetic below, so they all stay consistent.
    val pageSize = 50

    // A non-null message replaces the whole grid with an error view; loadData sets it to null
    // before each load starts.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Debounce the search text.
    LaunchedEffect(searchFilter) {
        // A blank filter applies at once with no delay. Text that is not blank waits 250 ms, and
        // each keystroke restarts this effect and cancels the pending delay, so only text left
        // alone for 250 ms is applied, trimmed: " foo " becomes "foo".
        if (searchFilter.isBlank()) {
            debouncedFilter = ""
        } else {
            delay(250)
            debouncedFilter = searchFilter.trim()
        }
    }
    // A new search always starts from page 0.
    LaunchedEffect(debouncedFilter) { currentPage = 0 }

    // Both table and page are read through lambdas inside the launched coroutine, so the load sees
    // current state. When the debounced filter changes on a page above 0, this effect starts a
    // load and the page reset then restarts it, cancelling the first load.
    LaunchedEffect(selectedTable, currentPage, debouncedFilter) {
        // The load is launched in this effect's scope, so a restart of this effect cancels a load
        // still running.
        loadData(this, repository, pageSize, { selectedTable }, { columns = it }, { currentPage }, { rows = it }, { rowCount = it }, { debouncedFilter }, { errorMessage = it })
    }

    val tableHScroll = rememberScrollState()
    // Tables have different column sets, so switching tables returns the horizontal scroll to the
    // left edge.
    LaunchedEffect(selectedTable) { tableHScroll.scrollTo(0) }

    // Non-symbols tables filter client-side over the loaded page.
    val filteredRows = remember(rows, debouncedFilter, selectedTable) {
        // Symbols rows already come back filtered by the repository. For the other tables a row is
        // kept when any non-null value contains the filter, ignoring case: "Foo" matches
        // "src/foo.kt". Null values never match.
        if (debouncedFilter.isBlank() || tableNames[selectedTable] == "symbols") rows
        else rows.filter { row -> row.values.any { it?.contains(debouncedFilter, ignoreCase = true) == true } }
    }

    Column(modifier.fillMaxSize()) {
        // Scrollable table selector
        Column(Modifier.fillMaxWidth().padding(horizontal = AiSpacing.lg, vertical = 10.dp)) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Choosing a chip resets the page and clears the search text, and a blank text
                // clears the debounced filter without waiting.
                tableNames.forEachIndexed { i, name ->
                    val isSelected = selectedTable == i
                    FilterChip(
                        selected = isSelected,
                        onClick = { selectedTable = i; currentPage = 0; searchFilter = "" },
                        label = {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(tableIcons[i], null, Modifier.size(14.dp))
                                // Only the first character is capitalised, so "file_dependencies"
                                // shows as "File_dependencies".
                                Text(name.replaceFirstChar { it.uppercase() }, style = AiTheme.type.caption, maxLines = 1)
                            }
                        },
                    )
                }
            }

            Spacer(Modifier.height(AiSpacing.xs))

            // This is the total that loadData reports, not the number of rows left after
            // client-side filtering. For a filtered symbols search it is the estimate computed in
            // loadData.
            Text(
                "$rowCount rows",
                Modifier.align(Alignment.End),
                style = AiTheme.type.numeric,
                color = AiTheme.colors.textSecondary,
                maxLines = 1,
            )
        }

        HorizontalDivider(color = AiTheme.colors.borderSubtle)

        Row(
            Modifier.fillMaxWidth().padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.FilterList, null, Modifier.size(18.dp), tint = AiTheme.colors.textTertiary)
            OutlinedTextField(
                value = searchFilter,
                onValueChange = { searchFilter = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = AiTheme.type.body,
                placeholder = { Text("Search…") },
            )
            if (searchFilter.isNotEmpty()) {
                IconButton(onClick = { searchFilter = "" }) { Icon(Icons.Default.Clear, null) }
            }
            // A manual refresh launches in the composition's scope rather than an effect scope, so
            // a later change of table, page or filter does not cancel it.
            IconButton(onClick = { loadData(scope, repository, pageSize, { selectedTable }, { columns = it }, { currentPage }, { rows = it }, { rowCount = it }, { debouncedFilter }, { errorMessage = it }) }) {
                Icon(Icons.Default.Refresh, null)
            }
        }

        HorizontalDivider(color = AiTheme.colors.borderSubtle)

        // An error takes precedence over both the empty state and the grid.
        if (errorMessage != null) {
            EmptyStateView(
                "Error",
                errorMessage!!,
                Icons.Default.Warning,
            )
        } else if (filteredRows.isEmpty()) {
            // Covers both "empty table" and "search matched nothing".
            EmptyStateView(
                if (debouncedFilter.isNotBlank()) "No matches" else "No Data",
                if (debouncedFilter.isNotBlank()) "No rows on this page match \"$debouncedFilter\"." else "This table is empty. Index some directories first.",
                Icons.Default.Storage,
            )
        } else {
            // Header and body share one horizontal scroll state, so their columns stay aligned
            // while scrolling sideways. Each column has a fixed width from columnWidth.
            Column(Modifier.weight(1f).horizontalScroll(tableHScroll)) {
                // Column header
                Row(Modifier.background(AiTheme.colors.panelAlt).padding(vertical = 6.dp)) {
                    // The "#" column holds the absolute row number and is a fixed 50 dp wide.
                    Text("#", Modifier.width(50.dp).padding(horizontal = AiSpacing.sm), style = AiTheme.type.caption, color = AiTheme.colors.textSecondary, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    columns.forEach { col ->
                        Text(col, Modifier.width(columnWidth(col)).padding(horizontal = AiSpacing.sm), style = AiTheme.type.caption, color = AiTheme.colors.textSecondary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = if (isNumericColumn(col)) TextAlign.End else TextAlign.Start)
                    }
                }
                HorizontalDivider(color = AiTheme.colors.borderSubtle)

                LazyColumn(Modifier.weight(1f)) {
                    itemsIndexed(filteredRows) { ri, row ->
                        Row {
                            // The number is the page offset plus the row's index in the unfiltered
                            // page, found by identity, plus one. Filtered rows therefore keep
                            // their original numbers: on currentPage 2, the row at index 4 shows
                            // 2*50+4+1 = 105.
                            Text("${currentPage * pageSize + rows.indexOfFirst { it === row } + 1}", Modifier.width(50.dp).padding(horizontal = AiSpacing.sm), style = AiTheme.type.numeric, color = AiTheme.colors.textSecondary, textAlign = TextAlign.Center)
                            columns.forEach { col ->
                                val value = row[col] ?: ""
                                // A missing or null value shows as empty text.
                                Text(value, Modifier.width(columnWidth(col)).padding(horizontal = AiSpacing.sm), style = AiTheme.type.numeric, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = if (isNumericColumn(col)) TextAlign.End else TextAlign.Start)
                            }
                        }
                    }
                }
            }

            // Pagination
            if (rowCount > pageSize) {
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Ceiling division: 101 rows with a page size of 50 give (101+49)/50 = 3
                    // pages.
                    val totalPages = (rowCount + pageSize - 1) / pageSize
                    val shownFrom = currentPage * pageSize + 1
                    // This uses the size of the unfiltered page and caps it at the total. On page
                    // index 2 of 101 rows, one row is loaded, so the label reads "showing
                    // 101-101".
                    val shownTo = (shownFrom + rows.size - 1).coerceAtMost(rowCount)
                    IconButton(
                        onClick = { currentPage = (currentPage - 1).coerceAtLeast(0) },
                        enabled = currentPage > 0,
                    ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null) }
                    Column {
                        Text("Page ${currentPage + 1} of $totalPages", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                        Text(
                            "showing $shownFrom-$shownTo of $rowCount rows",
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textSecondary,
                        )
                    }
                    // The last page index is totalPages - 1. Next is disabled there, and the click
                    // handler also clamps to that index.
                    IconButton(
                        onClick = { currentPage = (currentPage + 1).coerceAtMost((rowCount + pageSize - 1) / pageSize - 1) },
                        enabled = currentPage < (rowCount + pageSize - 1) / pageSize - 1,
                    ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) }
                    Spacer(Modifier.weight(1f))
                    // This does the same as the refresh icon above and also runs in the
                    // composition scope.
                    GhostButton("Refresh", { loadData(scope, repository, pageSize, { selectedTable }, { columns = it }, { currentPage }, { rows = it }, { rowCount = it }, { debouncedFilter }, { errorMessage = it }) }, icon = Icons.Default.Refresh, size = AiButtonSize.Compact)
                }
            }
        }
    }
}

/**
 * Clears any error at once, then loads one page in a coroutine on the given scope and reports
 * results only through the setters. The table index selects which repository calls run. Each
 * branch sets the column list, the rows and the total count, and the keys of each row map must
 * match the column names, because the grid looks cells up with row[col].
 */
private fun loadData(
    scope: CoroutineScope,
    repository: AppDataRepository,
    pageSize: Int,
    selectedTable: () -> Int,
    setColumns: (List<String>) -> Unit,
    currentPage: () -> Int,
    setRows: (List<Map<String, String?>>) -> Unit,
    setRowCount: (Int) -> Unit,
    filter: () -> String,
    setError: (String?) -> Unit,
) {
    setError(null)
    scope.launch {
        try {
            val filterValue = filter()
            val limit = pageSize.toLong()
            // The offset counts rows, not pages: page index 3 with a page size of 50 starts at row
            // 150.
            val offset = (currentPage() * pageSize).toLong()
            when (selectedTable()) {
                0 -> {
                    // Directories are fetched in full and paged in memory. A page past the end
                    // yields an empty list, and the total is the size of the full list.
                    val directories = repository.fetchAllDirectories()
                    setColumns(listOf("id", "path", "name", "fileCount", "lastIndexed"))
                    setRows(directories.drop(currentPage() * pageSize).take(pageSize).map {
                        // A directory that has never been indexed shows "never" rather than an
                        // empty cell.
                        mapOf("id" to it.id.toString(), "path" to it.path, "name" to it.name, "fileCount" to it.fileCount.toString(), "lastIndexed" to (it.lastIndexed?.toString() ?: "never"))
                    })
                    setRowCount(directories.size)
                }
                1 -> {
                    val files = repository.listFiles(
                        limit = limit, offset = offset,
                    )
                    setColumns(listOf("fullPath", "relativePath", "language", "sizeBytes", "symbolCount"))
                    // A missing language shows as empty text and a missing size shows as 0.
                    setRows(files.map {
                        mapOf(
                            "fullPath" to it.fullPath,
                            "relativePath" to it.relativePath,
                            "language" to (it.language ?: ""),
                            "sizeBytes" to (it.sizeBytes ?: 0).toString(),
                            "symbolCount" to it.symbolCount.toString(),
                        )
                    })
                    // The total comes from a separate count query and is narrowed to Int for the
                    // pager.
                    setRowCount(repository.totalFileCount().toInt())
                }
                // With a filter, the true number of matches is not queried, so the count is
                // estimated. On page 0 with 50 found, the count is 0+50+1 = 51, which gives 2
                // pages and keeps Next enabled. On page 1 with 20 found, the count is 50+20 = 70.
                2 -> {
                    // A blank filter searches with "%" to list every symbol.
                    val found = repository.searchSymbols(
                        query = filterValue.ifBlank { "%" },
                        limit = limit, offset = offset,
                    )
                    setColumns(listOf("name", "kind", "lineNumber", "signature", "relativePath"))
                    setRows(found.map {
                        mapOf(
                            "name" to it.name,
                            "kind" to it.kind,
                            "lineNumber" to (it.lineNumber?.toString() ?: ""),
                            "signature" to (it.signature ?: ""),
                            "relativePath" to it.relativePath,
                        )
                    })
                    // When filtering, a full page counts one extra row so Next stays enabled.
                    setRowCount(
                        if (filterValue.isNotBlank()) currentPage() * pageSize + found.size + (if (found.size.toLong() == limit) 1 else 0)
                        else repository.totalSymbolCount().toInt()
                    )
                }
                // From this branch on, the repository returns ready-made row maps that are shown
                // as they are, so their keys must equal the listed column names. The totals come
                // from separate count queries.
                3 -> {
                    setColumns(listOf("kind", "name", "startLine", "endLine", "content_preview"))
                    val chunks = repository.listChunks(limit = limit, offset = offset)
                    setRows(chunks)
                    setRowCount(repository.totalChunkCount().toInt())
                }
                4 -> {
                    setColumns(listOf("importedName", "importedPath", "kind", "relativePath"))
                    val imports = repository.browseImports(limit = limit, offset = offset)
                    setRows(imports)
                    setRowCount(repository.countImports().toInt())
                }
                5 -> {
                    setColumns(listOf("sourcePath", "targetPath"))
                    val deps = repository.browseFileDependencies(limit = limit, offset = offset)
                    setRows(deps)
                    setRowCount(repository.countFileDependencies().toInt())
                }
                6 -> {
                    setColumns(listOf("symbolName", "lineNumber", "context", "relativePath"))
                    val refs = repository.browseCrossReferences(limit = limit, offset = offset)
                    setRows(refs)
                    setRowCount(repository.countCrossReferences().toInt())
                }
                7 -> {
                    setColumns(listOf("childName", "parentName", "kind", "relativePath"))
                    val relations = repository.browseTypeRelations(limit = limit, offset = offset)
                    setRows(relations)
                    setRowCount(repository.countTypeRelations().toInt())
                }
                8 -> {
                    setColumns(listOf("callerName", "calleeName", "lineNumber", "relativePath"))
                    val edges = repository.browseCallEdges(limit = limit, offset = offset)
                    setRows(edges)
                    setRowCount(repository.countCallEdges().toInt())
                }
                // These column names are all in isNumericColumn except relativePath and language,
                // so the numeric metrics are right-aligned.
                9 -> {
                    setColumns(listOf("relativePath", "language", "totalLines", "codeLines", "commentLines", "complexity", "functions", "classes"))
                    val metrics = repository.browseFileMetrics(limit = limit, offset = offset)
                    setRows(metrics)
                    setRowCount(repository.countFileMetrics().toInt())
                }
            }
            // Error is cleared again after a successful load, so the error view stays hidden once
            // the grid has data.
            setError(null)
        } catch (e: Exception) {
            // CancellationException is itself an Exception, so it is rethrown. Otherwise a load
            // cancelled by an effect restart would show up as an error.
            if (e is CancellationException) throw e
            // If the exception has no message, its description is shown instead.
            setError(e.message ?: e.toString())
        }
    }
}

/**
 * Picks a width by column name, then raises it to fit the name at about 7 dp per character plus 16
 * dp. For example, "content_preview" stays at 350 because 15*7+16 = 121, and the unlisted
 * "symbolName" gets 130 because 10*7+16 = 86.
 */
private fun columnWidth(column: String): Dp {
    val width = when (column) {
        "id", "fileId", "sizeBytes", "symbolCount", "startLine", "endLine", "lineNumber", "fileCount", "parentSymbolId", "directoryId", "sourceFileId", "targetFileId", "importCount", "symbolId", "parentChunkId" -> 80.dp
        "relativePath", "fullPath", "path", "signature", "importedPath" -> 260.dp
        "content", "content_preview" -> 350.dp
        "name", "kind", "importedName" -> 150.dp
        "language" -> 150.dp
        "lastIndexed", "modifiedDate" -> 170.dp
        "contentHash" -> 130.dp
        else -> 130.dp
    }
    // Never narrower than the column name needs.
    return maxOf(width, (column.length * 7 + 16).dp)
}

/**
 * Columns named here are right-aligned in both the header and the cells, and all other columns are
 * left-aligned. The set is built again on each call.
 */
private fun isNumericColumn(column: String): Boolean = column in setOf(
    "id", "fileId", "sizeBytes", "symbolCount",
    "startLine", "endLine", "lineNumber", "fileCount",
    "parentSymbolId", "directoryId",
    "sourceFileId", "targetFileId", "importCount", "symbolId", "parentChunkId",
    "totalLines", "codeLines", "commentLines", "complexity", "functions", "classes",
)
