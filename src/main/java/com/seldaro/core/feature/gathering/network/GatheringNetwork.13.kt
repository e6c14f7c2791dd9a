package com.seldaro.core.feature.gathering.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Deprecated callback-style wrappers that start each gathering call on the scope
 * and pass the outcome to a caller-supplied callback.
 */
class GatheringNetwork(private val scope: CoroutineScope) {

    // ──────────────────────────────────────────────────────────
    // DEPRECATED — use Async (suspend) versions
    // ──────────────────────────────────────────────────────────

    @Deprecated("Use createAsync(request): Result", ReplaceWith("createAsync(request)"))
    fun create(request: CreateGatheringRequest, onResult: (GatheringResponse?) -> Unit) {
        // Failure reaches the callback only as null, so the cause is lost. The callback runs
        // inside the launched coroutine, on the scope's dispatcher. If the scope is cancelled
        // first, the callback is never called.
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    /**
     * The returned Job is dropped here too, so the caller cannot cancel this one call or wait for
     * it.
     */
    @Deprecated("Use updateAsync(request): Result", ReplaceWith("updateAsync(request)"))
    fun update(request: UpdateGatheringRequest, onResult: (GatheringResponse?) -> Unit) {
        scope.launch { onResult(updateAsync(request).getOrNull()) }
    }

    @Deprecated("Use retrieveAsync(gatheringId): Result", ReplaceWith("retrieveAsync(gatheringId)"))
    fun retrieve(gatheringId: String, onResult: (GatheringResponse?) -> Unit) {
        scope.launch { onResult(retrieveAsync(gatheringId).getOrNull()) }
    }

    @Deprecated("Use myOrganizingAsync(): Result", ReplaceWith("myOrganizingAsync()"))
    fun myOrganizing(onResult: (GatheringListResponse?) -> Unit) {
        scope.launch { onResult(myOrganizingAsync().getOrNull()) }
    }

    @Deprecated("Use myAttendingAsync(): Result", ReplaceWith("myAttendingAsync()"))
    fun myAttending(onResult: (GatheringListResponse?) -> Unit) {
        scope.launch { onResult(myAttendingAsync().getOrNull()) }
    }

    @Deprecated("Use joinAsync(request): Result", ReplaceWith("joinAsync(request)"))
    fun join(request: JoinGatheringRequest, onResult: (GatheringResponse?) -> Unit) {
        scope.launch { onResult(joinAsync(request).getOrNull()) }
    }

    @Deprecated("Use statsAsync(gatheringId): Result", ReplaceWith("statsAsync(gatheringId)"))
    fun stats(gatheringId: String, onResult: (GatheringStatsResponse?) -> Unit) {
        scope.launch { onResult(statsAsync(gatheringId).getOrNull()) }
    }

    @Deprecated("Use deleteAsync(gatheringId): Result", ReplaceWith("deleteAsync(gatheringId)"))
    fun delete(gatheringId: String, onResult: (Boolean) -> Unit) {
        // Delete has no body to hand back, so only success or failure is passed on as a Boolean.
        scope.launch { onResult(deleteAsync(gatheringId).isSuccess) }
    }
}
