/*
 * Packages a commit and its click callback as a no-argument function.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.indexer.GitCommit

internal class CommitClickAction(
    private val onCommitClick: (GitCommit) -> Unit,
    private val commit: GitCommit
) : () -> Unit {
    /**
     * Each call passes the same stored commit to the callback.
     */
    override fun invoke() = onCommitClick(commit)
}
