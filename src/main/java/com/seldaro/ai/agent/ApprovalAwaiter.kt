package com.seldaro.ai.agent

import kotlinx.coroutines.CompletableDeferred

/** Waits for the approval decision of a tool call. */
internal class ApprovalAwaiter(private val deferred: CompletableDeferred<Boolean>) {
    /**
     * Suspends until the decision arrives; rethrows if the deferred fails or is cancelled.
     */
    suspend operator fun invoke(): Boolean = deferred.await()
}
