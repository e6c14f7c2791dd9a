package com.seldaro.ai.viewmodel

/**
 * Resolve a Hub repo id at a revision to its metadata.
 */
interface HubLookup {
    /**
     * The result depends on both repo and revision, not the repo alone.
     */
    suspend fun lookup(repo: String, revision: String): HubModelInfo
}
