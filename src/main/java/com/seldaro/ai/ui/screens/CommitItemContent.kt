package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.seldaro.ai.indexer.GitCommit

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
