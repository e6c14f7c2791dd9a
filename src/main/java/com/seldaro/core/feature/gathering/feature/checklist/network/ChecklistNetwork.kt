package com.seldaro.core.feature.gathering.feature.checklist.network

import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class ChecklistNetwork(
    private val client: HttpClient = seldaroClient
) {
    companion object {
        private const val TAG = "ChecklistNetwork"

        /**
         * Resolves from the global Koin container, so Koin must already be started with
         * ChecklistNetwork registered, or this call throws.
         */
        fun shared(): ChecklistNetwork = KoinPlatform.getKoin().get<ChecklistNetwork>()
    }

    private val json: Json = AppJson.json

    // Supervisor scope so one failed call does not cancel the others.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, _ -> }
    )

    @Deprecated("Collapses every failure to null; use listAsync, which returns a typed ApiError")
    fun list(gatheringId: String, onResult: (ChecklistListResponse?) -> Unit) {
        // onResult runs on a Dispatchers.Default thread, not the caller's, so UI code must switch
        // threads itself. An exception thrown inside onResult is dropped by the scope's empty
        // handler, and the other launches keep running.
        scope.launch { val r = listAsync(gatheringId); onResult(r.getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use createAsync, which returns a typed ApiError")
    fun create(request: CreateChecklistItemRequest, onResult: (ChecklistItemResponse?) -> Unit) {
        scope.launch { val r = createAsync(request); onResult(r.getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use updateAsync, which returns a typed ApiError")
    fun update(request: UpdateChecklistItemRequest, onResult: (ChecklistItemResponse?) -> Unit) {
        scope.launch { val r = updateAsync(request); onResult(r.getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use toggleAsync, which returns a typed ApiError")
    fun toggle(request: ToggleChecklistItemRequest, onResult: (ChecklistItemResponse?) -> Unit) {
        scope.launch { val r = toggleAsync(request); onResult(r.getOrNull()) }
    }

    @Deprecated("Collapses every failure to false; use deleteAsync, which returns a typed ApiError")
    fun delete(itemId: String, onResult: (Boolean) -> Unit) {
        // Only a successful Result gives true. Every failure kind, including a network error,
        // gives false.
        scope.launch { val r = deleteAsync(itemId); onResult(r.isSuccess) }
    }

    @Deprecated("Collapses every failure to null; use seedAsync, which returns a typed ApiError")
    fun seed(gatheringId: String, onResult: (ChecklistListResponse?) -> Unit) {
        scope.launch { val r = seedAsync(gatheringId); onResult(r.getOrNull()) }
    }
}
