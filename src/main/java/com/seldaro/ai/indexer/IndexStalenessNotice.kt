package com.seldaro.ai.indexer

/**
 * Wording helper for notices about how far the local index may lag behind
 * disk, based on [IndexStalenessRegistry.state].
 */
object IndexStalenessNotice {
    /**
     * decorate places these texts ahead of results, so each tells the reader how to treat a miss.
     */
    const val UNVERIFIED_NOTICE =
        "Staleness note: the local index has not been checked against disk yet this session — a catch-up scan is about to " +
            "run (or hasn't started) to pick up any edits made while the app was closed. A miss right now may mean " +
            "\"not yet re-scanned\", not \"does not exist\"; if this result matters, retry shortly or confirm with a direct " +
            "read of the file."

    const val RECONCILING_NOTICE =
        "Staleness note: a startup catch-up scan is running RIGHT NOW to pick up edits made while the app was closed. " +
            "Results for files the scan hasn't reached yet reflect the index's PRE-catch-up state — treat a miss as " +
            "\"not yet re-scanned\", never as \"does not exist\". Retry once the scan completes, or confirm with a direct " +
            "read of the file."

    const val FAILED_NOTICE =
        "Staleness note: the startup catch-up scan that reconciles the index against disk did not complete " +
            "successfully this session, so edits made while the app was closed may not be reflected. Treat a miss " +
            "as \"unverified\", not \"does not exist\" — confirm with a direct read of the file."

    /**
     * Maps a given reconciliation [state] to its notice text, or `null` when no
     * notice applies.
     */
    fun forState(state: IndexStalenessRegistry.State): String? = when (state) {
        // FRESH is the only state without a notice; the when is exhaustive, so any new State must
        // be mapped here.
        IndexStalenessRegistry.State.FRESH -> null
        IndexStalenessRegistry.State.UNVERIFIED -> UNVERIFIED_NOTICE
        IndexStalenessRegistry.State.RECONCILING -> RECONCILING_NOTICE
        IndexStalenessRegistry.State.FAILED -> FAILED_NOTICE
    }

    /**
     * The staleness notice text for [registry]'s current state, or `null` when
     * no notice applies ([IndexStalenessRegistry.State.FRESH]). Defaults to
     * [IndexStalenessRegistry.shared].
     */
    fun current(registry: IndexStalenessRegistry = IndexStalenessRegistry.shared): String? =
        forState(registry.state.value)

    /**
     * Prepends the current staleness notice (if any — see [current]) to
     * [text], returning [text] unchanged when no notice applies.
     */
    fun decorate(text: String, registry: IndexStalenessRegistry = IndexStalenessRegistry.shared): String {
        // For FRESH the text comes back untouched; otherwise the notice and a blank line precede
        // it.
        val notice = current(registry) ?: return text
        return "$notice\n\n$text"
    }
}
