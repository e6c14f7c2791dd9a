package com.seldaro.ai.agent

import com.seldaro.ai.mcp.ProjectPaths

/**
 * Notices prepended to a headless run's prompt so the model does not read an
 * empty or partial code index as evidence that something is absent from the
 * repository.
 */
object HeadlessGroundingNotice {

    /** Notice for a run that has no local code index. */
    const val EMPTY_INDEX_NOTICE =
        "Grounding note: this run has no local code index. `semantic_search`, " +
        "`seldaro_context`, and `ground_task` are callable but will return empty results " +
        "— treat an empty result from them as \"not indexed\", never as \"not present\". " +
        "Use `search_in_file`, `list_directory`, `read_file`, and `get_git_diff`, which read " +
        "the working tree directly, to establish facts about this repository."

    /**
     * What to tell the model about this run's index. See [forState] for each case.
     */
    enum class IndexState { NONE, PARTIAL, LEXICAL_ONLY, COMPLETE }

    /**
     * Whether any of [indexedPaths] overlaps [repoPath]; false when nothing was indexed.
     */
    fun isRepoIndexed(repoPath: String, indexedPaths: List<String>): Boolean {
        // An empty list means nothing was indexed, so the repository counts as unindexed.
        if (indexedPaths.isEmpty()) return false
        // One overlapping indexed path is enough to treat the repository as indexed.
        return indexedPaths.any { ProjectPaths.overlaps(repoPath, it) }
    }

    /**
     * The notice for a run whose index is either complete or absent.
     */
    fun forRun(indexed: Boolean): String? = forState(if (indexed) IndexState.COMPLETE else IndexState.NONE)

    /**
     * The notice for a run, at whatever fidelity the index has been built to.
     *
     * Returns null for a complete index, where no caveat is needed.
     */
    fun forState(state: IndexState): String? = when (state) {
        // Null tells decorate to leave the prompt exactly as given.
        IndexState.COMPLETE -> null
        // The when has no else, so a new IndexState must pick its notice here.
        IndexState.NONE -> EMPTY_INDEX_NOTICE
        IndexState.PARTIAL -> PARTIAL_INDEX_NOTICE
        IndexState.LEXICAL_ONLY -> LEXICAL_ONLY_NOTICE
    }

    /**
     * Notice for a run whose files and symbols were indexed but which has no
     * embedding backend, so semantic results are empty.
     */
    const val LEXICAL_ONLY_NOTICE =
        "Grounding note: this run indexed the repository's files and symbols, but no " +
        "embedding backend is available on this machine, so `semantic_search` — and the " +
        "semantic section of `seldaro_context` / `ground_task` — will return nothing. " +
        "That is a missing backend, not an empty repository. `search_code`, `search_symbols`, " +
        "and `get_symbol_context` are backed by the index that did build and are reliable here."

    /**
     * Notice for a run whose indexing stopped partway through the repository.
     */
    const val PARTIAL_INDEX_NOTICE =
        "Grounding note: this run's code index is INCOMPLETE — indexing hit its time budget " +
        "partway through the repository. `semantic_search`, `seldaro_context`, `ground_task`, " +
        "`search_code`, and `search_symbols` will answer, but only from the part that was " +
        "indexed: treat a miss as \"not indexed\", never as \"not present\". Confirm anything " +
        "that depends on something being absent with `search_in_file`, `list_directory`, or " +
        "`get_git_diff`, which read the working tree directly."

    /** Convenience for the two-state case: a complete or absent index. */
    fun decorate(prompt: String, indexed: Boolean): String =
        decorate(prompt, if (indexed) IndexState.COMPLETE else IndexState.NONE)

    /**
     * Leads the prompt with the notice for [state]. Returns the prompt unchanged
     * when no notice applies.
     */
    fun decorate(prompt: String, state: IndexState): String {
        // With no notice, the prompt comes back untouched, with no added blank lines.
        val notice = forState(state) ?: return prompt
        // The notice leads so the model reads it before the task; a blank line separates them,
        // e.g. "N" and "P" give "N\n\nP".
        return "$notice\n\n$prompt"
    }
}
