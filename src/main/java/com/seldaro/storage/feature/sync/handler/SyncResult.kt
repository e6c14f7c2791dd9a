package com.seldaro.storage.feature.sync.handler

/**
 * Result of handling a single sync event.
 */
sealed class SyncResult {
    data object Success : SyncResult()
    /**
     * The reason is optional; syncResultForError passes the error message, which may be null.
     */
    data class Retry(val reason: String? = null) : SyncResult()
    data class Reject(val reason: String? = null) : SyncResult()
}
