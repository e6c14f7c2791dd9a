/*
 * Builds a PendingEdit for a proposed change to one file, giving it a random UUID string id and a
 * creation time in epoch milliseconds.
 */
package com.seldaro.ai.agent

import kotlin.time.Clock
import kotlin.uuid.Uuid

internal fun newPendingEdit(
    filePath: String,
    originalContent: String?,
    newContent: String,
    rationale: String? = null,
): PendingEdit {
    val id = Uuid.random().toString()
    // If reading the system clock throws, createdAtMs falls back to 0.
    val createdAtMillis = try {
        Clock.System.now().toEpochMilliseconds()
    } catch (e: Exception) {
        0L
    }
    return PendingEdit(
        id = id,
        filePath = filePath,
        originalContent = originalContent,
        newContent = newContent,
        rationale = rationale,
        createdAtMs = createdAtMillis,
    )
}
