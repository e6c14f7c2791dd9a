/*
 * Shows the git history of the active indexed project, with tabs for commits, contributors and
 * hotspots over a chosen time window. The screen loads the indexed directories, takes the active
 * one's id through ActiveProjectScope and resolves it to a path. One effect reloads all three
 * lists whenever the path or window changes. A second effect loads commit detail after a commit
 * row sets pendingHash. Commit and hotspot rows are drawn by small callable classes invoked per
 * list index.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.FileHotspot
import com.seldaro.ai.indexer.GitAnalyzer
import com.seldaro.ai.indexer.GitCommit
import com.seldaro.ai.indexer.GitCommitDetail
import com.seldaro.ai.indexer.GitContributor
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Positions here match the tab indices handled by the when in the list: 0 for commits, 1 for
 * contributors, any other value for hotspots.
 */
private val gitTabs = listOf("Commits", "Contributors", "Hotspots")

/** Git history of the active project: commits (with detail on click), contributors and hotspots over a time window. */
@Composable
fun GitHistoryScreen(repository: AppDataRepository, gitAnalyzer: GitAnalyzer, modifier: Modifier = Modifier) {
    var directories by remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    var directoryId by remember { mutableStateOf<Long?>(null) }
    var window by remember { mutableStateOf(HistoryWindow.LastQuarter) }
    var tab by remember { mutableStateOf(0) }
    // Starts true so the not-a-repository message stays hidden until a path has been checked.
    var isRepo by remember { mutableStateOf(true) }
    var commits by remember { mutableStateOf<List<GitCommit>>(emptyList()) }
    var contributors by remember { mutableStateOf<List<GitContributor>>(emptyList()) }
    var hotspots by remember { mutableStateOf<List<FileHotspot>>(emptyList()) }
    var selected by remember { mutableStateOf<GitCommitDetail?>(null) }
    var pendingHash by remember { mutableStateOf<String?>(null) }

    // Runs once per repository instance; until it returns, the list is empty and the header reads
    // No project indexed.
    LaunchedEffect(repository) { directories = repository.fetchAllDirectories() }
    ActiveProjectScope(directories, true) { directoryId = it }
    // Null while no id is chosen or while no loaded directory carries that id.
    val path = directories.firstOrNull { it.id == directoryId }?.path

    // A new path or window cancels any run in progress and starts it again. The open detail and
    // any queued hash are cleared first, so detail from the previous project or window never stays
    // on screen. The three lists load one after another, each replacing its state as it arrives.
    LaunchedEffect(path, window) {
        selected = null
        pendingHash = null
        if (path == null) return@LaunchedEffect
        isRepo = gitAnalyzer.isGitRepo(path)
        if (!isRepo) return@LaunchedEffect
        commits = gitAnalyzer.repoHistory(path, since = window.sinceArg)
        contributors = gitAnalyzer.contributors(path, since = window.sinceArg)
        hotspots = gitAnalyzer.hotspots(path, since = window.sinceArg)
    }
    // Setting pendingHash starts this load, and clearing it afterwards means a later tap on the
    // same commit changes the key again and reloads. With no path, the detail becomes null.
    LaunchedEffect(pendingHash) {
        val hash = pendingHash ?: return@LaunchedEffect
        selected = path?.let { gitAnalyzer.commitDetail(hash, it) }
        pendingHash = null
    }

    Column(modifier = modifier.fillMaxSize().padding(AiSpacing.xl), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        PageHeader(title = "Git history", subtitle = path ?: "No project indexed")
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            HistoryWindow.entries.forEach { w ->
                FilterChip(selected = w == window, onClick = { window = w }, label = { Text(w.label) })
            }
        }
        // Returning here ends the column early, so tabs, detail and lists are all hidden for a
        // project that is not a repository.
        if (path != null && !isRepo) {
            Text("This project is not a git repository.", color = AiTheme.colors.textSecondary)
            return@Column
        }
        PrimaryTabRow(selectedTabIndex = tab) {
            gitTabs.forEachIndexed { i, label -> Tab(selected = i == tab, onClick = { tab = i }, text = { Text(label) }) }
        }
        selected?.let { d ->
            PanelCard(modifier = Modifier.fillMaxWidth(), title = d.subject) {
                // The detail shows a ten-character hash, longer than the seven characters used in
                // commit rows.
                Text("${d.hash.take(10)} · ${d.authorName} <${d.authorEmail}>", color = AiTheme.colors.textSecondary)
                if (d.body.isNotBlank()) Text(d.body, color = AiTheme.colors.textPrimary)
                d.files.forEach { Text(it, style = AiTheme.type.code, color = AiTheme.colors.textPrimary) }
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            when (tab) {
                // Keys are commit hashes and must be unique. A tap only records the hash, and the
                // detail effect does the loading.
                0 -> CommitItemContent(commits) { pendingHash = it.hash }.let { row -> items(commits.size, key = { commits[it].hash }) { row(this, it) } }
                // Contributors are keyed by email and name together, so one email used under two
                // names gives two rows.
                1 -> items(contributors, key = { "${it.email}:${it.name}" }) { c ->
                    PanelCard(modifier = Modifier.fillMaxWidth()) {
                        Text(c.name, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
                        Text("${c.email} · ${c.commitCount} commits", color = AiTheme.colors.textSecondary)
                    }
                }
                else -> HotspotsTabItems(hotspots).let { row -> items(hotspots.size, key = { hotspots[it].filePath }) { row(this, it) } }
            }
        }
    }
}

/**
 * Holds the commit list and the click callback, so one instance can draw any row by index.
 */
private class CommitItemContent(
    private val items: List<GitCommit>,
    private val onCommitClick: (GitCommit) -> Unit
) {
    /**
     * Renders the commit at index as a row wired to the click callback.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val commit = items[index]
        // Reuse the click handler until the callback or the commit changes
        val onClick = remember(onCommitClick, commit) { CommitClickAction(onCommitClick, commit) }
        CommitRow(commit = commit, onClick = onClick)
    }
}

/**
 * Hotspot rows are keyed by filePath at the call site, so file paths must be unique in the list.
 */
private class HotspotsTabItems(
    private val items: List<FileHotspot>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Unlike the contributor rows, the card supplies md padding itself, and no click handler
        // is passed.
        PanelCard(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(AiSpacing.md),
            content = HotspotCardContent(items[index])
        )
    }
}
