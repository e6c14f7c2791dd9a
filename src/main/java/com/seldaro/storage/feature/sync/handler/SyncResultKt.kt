@file:JvmName("SyncResultKt")

package com.seldaro.storage.feature.sync.handler

import com.seldaro.core.error.ApiError

/** Returns true when server status indicates success (e.g. "success"). */
fun isSuccessStatus(status: String?): Boolean =
    status?.equals("success", ignoreCase = true) == true

/**
 * Classifies an error into a sync result:
 * - Retryable (network, timeout, 5xx, 429) → Retry
 * - Permanent (other server errors, any other error) → Reject
 */
fun syncResultForError(error: Throwable): SyncResult = when (error) {
    is ApiError.Network, is ApiError.Timeout -> SyncResult.Retry(error.message)
    is ApiError.Server -> {
        // Codes 500 and up, and 429 (too many requests), retry, so 503 retries but 404 rejects.
        // Other errors reject with their message, or the class name if it is null.
        if (error.httpCode >= 500 || error.httpCode == 429) SyncResult.Retry(error.message)
        else SyncResult.Reject(error.message)
    }
    else -> SyncResult.Reject(error.message ?: error::class.simpleName)
}
