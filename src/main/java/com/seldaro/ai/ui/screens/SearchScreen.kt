/*
 * Renders a code-search screen whose state lives entirely in `SearchViewModel` flows (query,
 * search type, file and symbol hits, filters, errors), collected here as Compose state. Typing and
 * tab taps are passed back to the view model, which updates those flows and drives recomposition.
 * Filter menus are fed from languages and kinds gathered across all results seen during the
 * screen's lifetime. `AppViewModel` is used only to widen a project scope back to all projects.
 * Tapping a hit reports its full path and a line (defaulting to 1) through `onOpenResult`; private
 * helpers draw rows, highlight query matches and build the filter dropdowns.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.seldaro.ai.common.Constants
import com.seldaro.ai.indexer.HybridSearchResult
import com.seldaro.ai.indexer.SemanticMatchType
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.SearchBar
import com.seldaro.ai.ui.components.SymbolKindBadge
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.viewmodel.SearchType
import com.seldaro.ai.viewmodel.SearchViewModel
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun SearchScreen(
    modifier: Modifier = Modifier,
    onOpenResult: (projectPath: String, index: Int) -> Unit = { _, _ -> }
) {
    val vm = koinViewModel<SearchViewModel>()
    val query by vm.searchQuery.collectAsState()
    val searchType by vm.searchType.collectAsState()
    val hybridResults by vm.hybridResults.collectAsState()
    val symbolResults by vm.symbolResults.collectAsState()
    val isSearching by vm.isSearching.collectAsState()
    val error by vm.error.collectAsState()

    val languageFilter by vm.languageFilter.collectAsState()
    val kindFilter by vm.kindFilter.collectAsState()

    // Languages / kinds seen so far across results, used as filter options.
    var seenLanguages by remember { mutableStateOf(emptyList<String>()) }
    // Keyed on `hybridResults`, so it reruns on each new result list. Merging with the previous
    // options keeps languages offered even after a filter narrows the list. For example, seen
    // ["Go"] plus paths that map to "" and "Rust" gives ["Go", "Rust"] once blanks are dropped.
    LaunchedEffect(hybridResults) {
        val merged = (seenLanguages + hybridResults.map { languageOf(it.relativePath) })
            .filter { it.isNotBlank() }.distinct().sorted()
        // The state is written only when the merge adds something, so an unchanged option list is
        // left as it is.
        if (merged != seenLanguages) seenLanguages = merged
    }
    var seenKinds by remember { mutableStateOf(emptyList<String>()) }
    // Same accumulate, dedupe and sort as for languages, but over the `kind` of symbol hits, for
    // the Kind filter on the Symbols tab.
    LaunchedEffect(symbolResults) {
        val merged = (seenKinds + symbolResults.map { it.kind })
            .filter { it.isNotBlank() }.distinct().sorted()
        if (merged != seenKinds) seenKinds = merged
    }

    val semanticProviderId by vm.semanticProviderId.collectAsState()
    val scopedProject by vm.scopedProject.collectAsState()
    // Used to widen the search scope back to all projects.
    val appVm = koinViewModel<AppViewModel>()
    // An exhaustive `when` over `SearchType`: a new search type will not compile until it gets a
    // tab index here, and the tab row and the branches below compare against these indices.
    val tabIndex = when (searchType) {
        SearchType.TEXT -> 0
        SearchType.SYMBOLS -> 1
    }
    val placeholder = if (tabIndex == 0) "Search files…" else "Search symbols…"

    Column(modifier = modifier.fillMaxSize()) {
        // Each edit goes straight to `vm.search`, while `onSearch` re-runs the current query. Any
        // throttling of per-keystroke searches would have to come from the view model.
        SearchBar(
            query = query,
            onQueryChange = vm::search,
            placeholder = placeholder,
            isSearching = isSearching,
            onSearch = { vm.search(query) }
        )

        androidx.compose.material3.HorizontalDivider()

        // Active-scope indicator: info tone when scoped to a project, neutral when
        // searching everywhere.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The pill shows the scoped project's name with info tone, or "All projects" with
            // neutral tone when `scopedProject` is null.
            StatusPill(
                text = scopedProject?.name ?: "All projects",
                status = if (scopedProject != null) AiStatus.Info else AiStatus.Neutral,
                icon = Icons.Default.FolderOpen
            )
            if (scopedProject != null) {
                GhostButton(
                    text = "Search all projects",
                    onClick = { appVm.scopeToAllProjects() },
                    size = AiButtonSize.Compact
                )
            }
        }

        // Copies the delegated state into a local `val` so Kotlin can smart-cast it to non-null
        // for `ErrorBanner`.
        val err = error
        if (err != null) {
            ErrorBanner(
                message = err,
                onRetry = { vm.search(query) },
                modifier = Modifier.padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm)
            )
        }

        // Both tab labels show their list's size whatever tab is selected, but the small spinner
        // appears only on the selected tab while `isSearching` is true.
        PrimaryTabRow(selectedTabIndex = tabIndex) {
            Tab(
                selected = tabIndex == 0,
                onClick = { vm.setSearchType(SearchType.TEXT) },
                text = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("Files (${hybridResults.size})")
                        if (isSearching && tabIndex == 0) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(10.dp),
                                strokeWidth = 1.5.dp
                            )
                        }
                    }
                }
            )
            Tab(
                selected = tabIndex == 1,
                onClick = { vm.setSearchType(SearchType.SYMBOLS) },
                text = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("Symbols (${symbolResults.size})")
                        if (isSearching && tabIndex == 1) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(10.dp),
                                strokeWidth = 1.5.dp
                            )
                        }
                    }
                }
            )
        }

        // Faceted filters, only shown once a query has been issued.
        if (query.isNotBlank()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.xs),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The filter row shows one dropdown, chosen by the tab: Language for files, Kind
                // for symbols. Each selection is reported to the view model.
                if (tabIndex == 0) {
                    FilterDropdown(
                        label = "Language",
                        selected = languageFilter,
                        options = seenLanguages,
                        onSelect = vm::setLanguageFilter
                    )
                } else {
                    FilterDropdown(
                        label = "Kind",
                        selected = kindFilter,
                        options = seenKinds,
                        onSelect = vm::setKindFilter
                    )
                }
            }
        }

        // Search-mode indicator: which semantic provider (if any) is active, rendered
        // as a small pill right-aligned under the tabs. Only relevant for the hybrid
        // text search.
        if (vm.semanticSupported && tabIndex == 0 && query.isNotBlank()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.xs),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                StatusPill(
                    text = if (semanticProviderId != null) "semantic: $semanticProviderId" else "semantic: off",
                    status = if (semanticProviderId != null) AiStatus.Info else AiStatus.Neutral
                )
            }
        }
        // Without semantic support, on the Files tab with a live query, show a
        // one-line keyword-search note so the fallback is not silent.
        if (!vm.semanticSupported && tabIndex == 0 && query.isNotBlank()) {
            // This reuses `ErrorBanner` with `AiStatus.Info` as a notice, with no retry action.
            val keywordNote = "Semantic search needs the local engine — showing keyword matches."
            ErrorBanner(
                message = keywordNote,
                status = AiStatus.Info,
                modifier = Modifier.padding(horizontal = AiSpacing.lg, vertical = AiSpacing.xs)
            )
        }

        // `isEmpty` and `isNotBlank` differ on purpose here: a whitespace-only query is neither
        // empty nor non-blank, so it skips both empty states and falls through to the result
        // lists. "No Results" needs both lists empty, so hits on only the other tab leave the
        // current tab's list empty.
        if (query.isEmpty()) {
            EmptyStateView(
                title = "Search Your Code",
                description = "Search across all indexed files and symbols",
                icon = Icons.Default.Search
            )
        } else if (!isSearching && query.isNotBlank() && hybridResults.isEmpty() && symbolResults.isEmpty()) {
            EmptyStateView(
                title = "No Results",
                description = "No matches found for \"$query\"",
                icon = Icons.Default.SearchOff
            )
        } else {
            when (tabIndex) {
                0 -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(hybridResults, key = { it.fullPath }) { result ->
                        HybridResultRow(
                            result = result,
                            query = query,
                            showMatchType = semanticProviderId != null,
                            onClick = {
                                onOpenResult(result.fullPath, result.startLine ?: 1)
                            }
                        )
                    }
                }
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The key joins path, name and line, so two symbols with the same name on the
                    // same line of one file would give duplicate keys.
                    items(symbolResults, key = { "${it.fullPath}:${it.name}:${it.lineNumber}" }) { symbolResult ->
                        SymbolResultRow(
                            symbol = symbolResult,
                            onClick = {
                                onOpenResult(symbolResult.fullPath, symbolResult.lineNumber ?: 1)
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * A symbol hit: kind badge + name + line, the file path, and a signature preview
 * using the code-small type style.
 */
@Composable
private fun SymbolResultRow(symbol: SymbolSearchResult, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)
        ) {
            // The badge is passed the raw `kind` string, the same value the Kind filter options
            // are built from.
            SymbolKindBadge(
                kind = symbol.kind
            )
            Text(
                text = symbol.name,
                style = AiTheme.type.bodyStrong
            )
            // The weighted spacer takes the leftover width, pushing the "L<n>" line label to the
            // row's end. The label is omitted when `lineNumber` is null.
            Spacer(modifier = Modifier.weight(1f))
            symbol.lineNumber?.let { line ->
                Text(
                    text = "L$line",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary
                )
            }
        }
        Text(
            text = symbol.relativePath,
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // A null or empty signature draws nothing, so those rows show only the header and path.
        symbol.signature?.takeIf { it.isNotEmpty() }?.let { signature ->
            Text(
                text = signature,
                style = AiTheme.type.codeSmall,
                color = AiTheme.colors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Draws one file hit: a highlighted relative path, an optional match-type pill, and a one-line
 * snippet preview led by its start line.
 */
@Suppress("SpellCheckingInspection")
@Composable
private fun HybridResultRow(
    result: HybridSearchResult,
    query: String,
    showMatchType: Boolean,
    onClick: () -> Unit
) {
    // The accent colour at 20% alpha, shared by the path and snippet highlights so both look the
    // same.
    val highlightBg = AiTheme.colors.accent.copy(alpha = 0.2f)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(
                Icons.Default.Description,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = AiTheme.colors.accent
            )
            Text(
                text = highlightMatches(result.relativePath, query, highlightBg),
                style = AiTheme.type.bodyStrong,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            if (showMatchType) {
                // The pill text is the enum constant's name lowercased, e.g. `BOTH` becomes
                // "both". The colour follows the `when` below: semantic is info, both is success,
                // text is neutral.
                val matchLabel = result.matchType.name.lowercase()
                val matchStatus = when (result.matchType) {
                    SemanticMatchType.SEMANTIC -> AiStatus.Info
                    SemanticMatchType.BOTH -> AiStatus.Success
                    SemanticMatchType.TEXT -> AiStatus.Neutral
                }
                StatusPill(text = matchLabel, status = matchStatus)
            }
        }

        val snippet = result.snippet
        // A null or blank snippet hides the whole preview row, including the line gutter.
        if (!snippet.isNullOrBlank()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A 30dp right-aligned gutter holds the snippet's start line, or "1" when
                // `startLine` is null, matching the line passed to `onOpenResult`.
                Text(
                    text = result.startLine?.toString() ?: "1",
                    style = AiTheme.type.codeSmall,
                    color = AiTheme.colors.textSecondary,
                    modifier = Modifier.width(30.dp),
                    textAlign = TextAlign.End
                )
                val lines = snippet.lines()
                // Only the first non-blank line, trimmed, is shown. Leading indentation or empty
                // lines would otherwise use up the single visible line.
                val snippetLine = lines.firstOrNull { it.isNotBlank() }?.trim() ?: snippet
                Text(
                    text = highlightMatches(snippetLine, query, highlightBg),
                    style = AiTheme.type.codeSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Highlights every non-overlapping, case-insensitive match of the trimmed query, scanning left to
 * right. For example, text "FooBarfoo" with query " foo " trims to "foo", matches at 0 and 6, and
 * yields highlighted "Foo", plain "Bar", highlighted "foo"; after the second match `startIndex` is
 * 9, which equals the length, so the loop ends.
 */
private fun highlightMatches(text: String, query: String, highlightBg: Color) = buildAnnotatedString {
    // Returning early on a blank query also means `queryTrimmed` below is never empty. An empty
    // pattern would match at `startIndex` with length 0, and the loop would never advance.
    if (query.isBlank()) {
        append(text)
        return@buildAnnotatedString
    }
    val queryTrimmed = query.trim()
    val lowerText = text.lowercase()
    val lowerQuery = queryTrimmed.lowercase()
    var startIndex = 0
    var matchIndex: Int
    while (startIndex < text.length) {
        // Matching is done on the lowercased copies, but the slices appended come from the
        // original `text`, so the displayed casing is kept.
        matchIndex = lowerText.indexOf(lowerQuery, startIndex)
        if (matchIndex == -1) {
            append(text.substring(startIndex))
            break
        }
        if (matchIndex > startIndex) {
            append(text.substring(startIndex, matchIndex))
        }
        withStyle(SpanStyle(background = highlightBg)) {
            append(text.substring(matchIndex, matchIndex + queryTrimmed.length))
        }
        // Resuming after the whole match keeps matches from overlapping: in "aaaa" the query "aa"
        // highlights 0..2 and 2..4.
        startIndex = matchIndex + queryTrimmed.length
    }
}

/**
 * Maps a path to a filter language by its text after the last dot. "src/a.kt" passes "kt" to
 * `Constants.languageForExtension`. A path without a dot, such as "Makefile", gives "", which the
 * option merge then drops.
 */
private fun languageOf(relativePath: String): String {
    val ext = relativePath.substringAfterLast('.', "")
    return if (ext.isBlank()) "" else Constants.languageForExtension(ext)
}

/** A small dropdown-style filter chip. */
@Composable
private fun FilterDropdown(
    label: String,
    selected: String?,
    options: List<String>,
    onSelect: (String?) -> Unit
) {
    // Open state is local to each dropdown instance. The `Box` anchors the menu to the chip it
    // opens from.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The chip looks selected whenever a filter is set, and its label shows that value, or
        // "<label>: All" when it is null.
        FilterChip(
            selected = selected != null,
            onClick = { expanded = true },
            label = {
                Text(
                    text = selected ?: "$label: All",
                    style = AiTheme.type.caption
                )
            },
            modifier = Modifier.height(28.dp),
            trailingIcon = {
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // "All" sends null, which the chip shows as no filter; choosing it also closes the
            // menu.
            DropdownMenuItem(
                text = { Text("All", style = AiTheme.type.caption) },
                onClick = {
                    onSelect(null)
                    expanded = false
                }
            )
            // Options come straight from the accumulated, sorted list, so values seen in earlier
            // searches stay selectable even if the current results lack them.
            options.forEach { opt ->
                DropdownMenuItem(
                    text = { Text(opt, style = AiTheme.type.caption) },
                    onClick = {
                        onSelect(opt)
                        expanded = false
                    }
                )
            }
        }
    }
}
