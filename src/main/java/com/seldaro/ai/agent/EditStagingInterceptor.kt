package com.seldaro.ai.agent

/**
 * The write-staging seam the runtime invokes when an agent proposes an edit.
 */
interface EditStagingInterceptor {

    /** Whether write staging is currently available. */
    fun isStagingEnabled(): Boolean

    /**
     * Stage [newContent] as a replacement for [originalContent] at [filePath], with the
     * agent's [rationale].
     */
    suspend fun stage(filePath: String, originalContent: String, newContent: String, rationale: String): String?

    /**
     * Outstanding staged content for [filePath].
     * `null` when nothing is staged. Default: no staging.
     */
    suspend fun readStaged(filePath: String): String? = null
}
