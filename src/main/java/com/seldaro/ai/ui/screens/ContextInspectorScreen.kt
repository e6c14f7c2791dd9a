/*
 * A single composable screen that keeps all of its state in remembered Compose state and has two
 * halves. The first half runs a chosen tool through the dispatcher on a coroutine and shows the
 * output. It keeps the last two non-empty outputs so they can be diffed, and it estimates the
 * output's tokens and cost. The second half reads context entries and entities from the store once
 * per store instance, then filters the entries in memory by scope, tags, search text and
 * confidence. It shows them either as a flat list or grouped by day. Snackbar messages are not
 * shown directly; they are written into a state field that a keyed effect shows and then clears.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.mcp.ContextStore
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.ui.components.EmptyState
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.SearchBar
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.screens.contextinspector.ConfidenceFilter
import com.seldaro.ai.ui.screens.contextinspector.EntryCard
import com.seldaro.ai.ui.screens.contextinspector.ContextStatsBar
import com.seldaro.ai.ui.screens.contextinspector.ScopeFilter
import com.seldaro.ai.ui.screens.contextinspector.ScopeSegmentedButtons
import com.seldaro.ai.ui.screens.contextinspector.TagFilterSection
import com.seldaro.ai.ui.screens.contextinspector.ToolQueryCard
import com.seldaro.ai.ui.screens.contextinspector.ToolOutputBottomSheet
import com.seldaro.ai.ui.screens.contextinspector.ToolOutputHeaderRow
import com.seldaro.ai.ui.screens.contextinspector.ToolOutputPanel
import com.seldaro.ai.ui.screens.contextinspector.ToolOutputStatsRow
import com.seldaro.ai.ui.screens.contextinspector.ViewModeToggle
import com.seldaro.ai.ui.screens.contextinspector.ViewMode
import com.seldaro.ai.ui.screens.contextinspector.KnowledgeGraphPanel
import com.seldaro.ai.ui.screens.contextinspector.confidenceScore
import com.seldaro.ai.ui.screens.contextinspector.buildToolArguments
import com.seldaro.ai.ui.screens.contextinspector.dayBucket
import com.seldaro.ai.ui.theme.AiSpacing

import kotlinx.coroutines.launch

/**
 * Context Inspector screen — a tool runner with a textual result view plus a
 * browsable, filterable list of the stored context entries and the knowledge graph.
 */
@Composable
fun ContextInspectorScreen(
    repository: AppDataRepository,
    toolDispatcher: ToolDispatcher,
    contextStore: ContextStore = remember { ContextStore() },
    modifier: Modifier = Modifier,
) {
    // This scope belongs to the composition, so tool runs and exports launched from it are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val copyToClipboard = rememberClipboardCopy()

    var toolInput by remember { mutableStateOf("") }
    var toolName by remember { mutableStateOf("get_context") }
    var resultText by remember { mutableStateOf("") }
    // Stays null until a second non-empty result arrives, which keeps the diff toggle disabled
    // after the first run.
    var previousResult by remember { mutableStateOf<String?>(null) }
    var isRunning by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // One-shot message slot that the LaunchedEffect below shows and then clears.
    var exportSnackbar by remember { mutableStateOf<String?>(null) }
    var showSheet by remember { mutableStateOf(false) }
    var showDiff by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // ── Token/cost estimation for result ──
    val tokens = remember(resultText) { TokenEstimator.estimate(resultText) }
    // Cost is truncated to cents, not rounded. For example, 12,000 tokens gives 0.036, then 3.6
    // cents, then 3, so the label is "$0.03". Anything under 3,334 tokens falls below one cent and
    // shows "< $0.01".
    val cost = remember(tokens) {
        // Rough estimate at $3 per million tokens
        val c = tokens * 3.0 / 1_000_000
        if (c < 0.01) "< $0.01" else "$${(c * 100).toLong() / 100.0}"
    }

    // ── Context browser state ──
    var searchQuery by remember { mutableStateOf("") }
    // All four filters below combine with AND in the filtered list. Resetting the confidence
    // filter sets the threshold back to 0f.
    var selectedScope by remember { mutableStateOf(ScopeFilter.ALL) }
    var selectedTags by remember { mutableStateOf<Set<String>>(emptySet()) }
    var viewMode by remember { mutableStateOf(ViewMode.LIST) }
    var minConfidence by remember { mutableStateOf(0f) }

    // ── Derived data ──
    val entries = remember(contextStore) {
        (contextStore.getSessionContext() +
            contextStore.searchContext("", "PROJECT", limit = 500) +
            contextStore.searchContext("", "GLOBAL", limit = 500))
            .distinctBy { it.id }
    }
    // The entries above merge session, project and global sources. distinctBy keeps the first copy
    // of each id, so a session entry wins over a project or global one with the same id. Tags are
    // then collected from every entry, de-duplicated and sorted for the tag filter.
    val allTags = remember(entries) {
        entries.flatMap { it.tags }.distinct().sorted()
    }
    // Recomputed when the entries or the store instance change; it is not refreshed by later store
    // writes on its own.
    val sessionStats = remember(entries, contextStore) { contextStore.getSessionStats() }
    // Shows only the first 8 characters of the id, or an em dash when the stats map has no
    // sessionId key.
    val sessionId = sessionStats["sessionId"]?.toString()?.take(8) ?: "—"

    // Recomputed whenever any filter input changes; an entry must pass every check to stay.
    val filtered = remember(entries, selectedScope, selectedTags, minConfidence, searchQuery) {
        entries.filter { entry ->
            if (selectedScope.value != null && entry.scope != selectedScope.value) return@filter false
            // Tag matching requires every selected tag. For example, with {a, b} selected, an
            // entry tagged only [a] is dropped.
            if (selectedTags.isNotEmpty() && !entry.tags.containsAll(selectedTags)) return@filter false
            // A blank query skips this check; otherwise the text must appear, ignoring case, in
            // the content or in at least one tag.
            if (searchQuery.isNotBlank() &&
                !entry.content.contains(searchQuery, ignoreCase = true) &&
                !entry.tags.any { it.contains(searchQuery, ignoreCase = true) }) return@filter false
            // Entries scoring below the slider threshold are removed.
            if (entry.confidenceScore < minConfidence) return@filter false
            true
        }
    }

    // Fetches up to 500 entities with an empty query, keeps the first entity for each name, and
    // orders them by name.
    val knowledge = remember(contextStore) {
        contextStore.searchEntities("", 500).distinctBy { it.name }.sortedBy { it.name }
    }

    // The effect restarts whenever the message changes. showSnackbar suspends until the snackbar
    // is dismissed, and clearing the slot to null afterwards lets the same text be posted again
    // later, since re-setting an unchanged value would not restart the effect.
    LaunchedEffect(exportSnackbar) {
        exportSnackbar?.let {
            snackbarHostState.showSnackbar(it)
            exportSnackbar = null
        }
    }

    // The Scaffold hosts the snackbar and places the bottom sheet outside the scrolling list, so
    // the sheet overlays it.
    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = AiSpacing.xl),
            contentPadding = PaddingValues(vertical = AiSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
        ) {
            // ── Page header ──
            item {
                PageHeader(
                    title = "Context Inspector",
                    subtitle = "Preview AI context, browse stored entries, and inspect the knowledge graph.",
                    actions = {
                        GhostButton(
                            "Export",
                            onClick = {
                                scope.launch {
                                    // Export reads only the session context straight from the
                                    // store, not the cached merged entries. It joins the entry
                                    // contents with newlines.
                                    val exported = contextStore.getSessionContext().joinToString("\n") { it.content }
                                    copyToClipboard(exported)
                                    exportSnackbar = "Context copied to clipboard"
                                }
                            },
                            icon = Icons.Default.ContentCopy,
                        )
                    },
                )
            }

            // ── Tool query card ──
            item {
                ToolQueryCard(
                    toolQuery = toolInput,
                    onToolQueryChange = { toolInput = it },
                    selectedTool = toolName,
                    onSelectTool = { toolName = it },
                    isLoading = isRunning,
                    onRun = {
                        scope.launch {
                            // Clearing any earlier error before the call means the banner only
                            // reflects this run.
                            isRunning = true
                            errorMessage = null
                            try {
                                // Each content item of the tool result contributes its text,
                                // joined by newlines.
                                val args = buildToolArguments(toolName, toolInput)
                                val output = toolDispatcher.callTool(toolName, args).content.joinToString("\n") { it.text }
                                // The old output is saved only if one existed, so the diff always
                                // compares against the last non-empty result.
                                if (resultText.isNotEmpty()) previousResult = resultText
                                resultText = output
                            } catch (e: Exception) {
                                // Falls back to a fixed message when the exception carries none.
                                errorMessage = e.message ?: "Tool failed"
                            } finally {
                                // Runs on success and on failure, so the loading row and the
                                // button's loading state always end.
                                isRunning = false
                            }
                        }
                    },
                )
            }

            // ── Error banner ──
            errorMessage?.let { msg ->
                item {
                    ErrorBanner(message = msg, onDismiss = { errorMessage = null })
                }
            }

            // ── Running state ──
            if (isRunning) {
                // During a re-run, this row appears above the earlier output, which stays visible
                // until the new result replaces it.
                item { LoadingState(label = "Running $toolName…") }
            }

            // ── Tool output ──
            if (resultText.isNotEmpty()) {
                item {
                    ToolOutputStatsRow(
                        tokenCount = tokens,
                        costEstimate = cost,
                        charCount = resultText.length,
                    )
                }
                item {
                    // Diffing is offered only when a previous result exists and differs from the
                    // current one.
                    ToolOutputHeaderRow(
                        canDiff = previousResult != null && previousResult != resultText,
                        showDiff = showDiff,
                        onToggleDiff = { showDiff = !showDiff },
                        onExpand = { showSheet = true },
                    )
                }
                item {
                    ToolOutputPanel(
                        output = resultText,
                        previousOutput = previousResult,
                        showDiff = showDiff,
                    )
                }
            } else if (!isRunning) {
                // Shown only when there is no output and no run in progress.
                item {
                    EmptyState(
                        title = "No Tool Output",
                        description = "Run a tool to see the result here.",
                        icon = Icons.Default.Build,
                    )
                }
            }

            item { HorizontalDivider() }

            item { SectionLabel("Stored Context") }

            // ── Stats bar ──
            item {
                // Each count falls back to a local figure when the stats map lacks the key or
                // holds a non-Int value, because the safe cast yields null. For example, a Long
                // total of entities shows knowledge.size instead.
                ContextStatsBar(
                    activeEntries = sessionStats["activeEntries"] as? Int ?: filtered.size,
                    entities = sessionStats["totalEntities"] as? Int ?: knowledge.size,
                    relations = sessionStats["totalRelations"] as? Int ?: 0,
                    sessionId = sessionId,
                )
            }

            // ── Search bar ──
            item {
                SearchBar(
                    query = searchQuery,
                    onQueryChange = { searchQuery = it },
                    placeholder = "Search within content & tags",
                )
            }

            // ── Scope segmented buttons ──
            item {
                ScopeSegmentedButtons(
                    selected = selectedScope,
                    onSelect = { selectedScope = it },
                )
            }

            // ── Tag filter section ──
            if (allTags.isNotEmpty()) {
                // The tag filter is hidden when no stored entry has any tag.
                item {
                    TagFilterSection(
                        allTags = allTags,
                        selectedTags = selectedTags,
                        onTagsChange = { selectedTags = it },
                    )
                }
            }

            // ── Confidence filter ──
            item {
                ConfidenceFilter(
                    minConfidence = minConfidence,
                    onChange = { minConfidence = it },
                    onReset = { minConfidence = 0f },
                )
            }

            // ── View mode toggle ──
            item {
                // The count shown is the number of entries after filtering, not the total.
                ViewModeToggle(
                    entryCount = filtered.size,
                    viewMode = viewMode,
                    onSelect = { viewMode = it },
                )
            }

            // ── Context entries ──
            if (filtered.isEmpty()) {
                // This covers both an empty store and filters that exclude everything.
                item {
                    EmptyState(
                        title = "No entries",
                        description = "Adjust your search or store new context.",
                        icon = Icons.Default.Search,
                    )
                }
            } else if (viewMode == ViewMode.LIST) {
                // In list mode, entries keep their merged order: session first, then project, then
                // global.
                items(filtered) { entry ->
                    EntryCard(entry = entry)
                }
            } else {
                // Sorting newest first before groupBy matters because groupBy keeps keys in
                // first-seen order. Day groups therefore appear newest first, and entries inside
                // each group stay newest first.
                val groups = filtered.sortedByDescending { it.createdAt }.groupBy {
                    dayBucket(it.createdAt)
                }
                // This entries parameter shadows the outer list and holds only one day's entries.
                groups.forEach { (dayLabel, entries) ->
                    item { SectionLabel(dayLabel) }
                    items(entries) { entry ->
                        EntryCard(entry = entry)
                    }
                }
            }

            item { SectionLabel("Knowledge Graph") }

            item {
                // The panel receives the store as well as the precomputed entity list.
                KnowledgeGraphPanel(contextStore = contextStore, entities = knowledge)
            }

            // Trailing space below the last item.
            item { Spacer(Modifier.height(AiSpacing.xl)) }
        }

        // ── Bottom sheet overlay ──
        if (showSheet) {
            // Copying from the sheet posts its confirmation through the same snackbar slot as
            // export.
            ToolOutputBottomSheet(
                output = resultText,
                onDismiss = { showSheet = false },
                onCopy = {
                    copyToClipboard(resultText)
                    exportSnackbar = "Copied to clipboard"
                },
            )
        }
    }
}
