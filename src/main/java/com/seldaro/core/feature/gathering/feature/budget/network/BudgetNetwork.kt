package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

// Budget API client. The deprecated callback wrappers below forward to the
// async budget calls on a supervised background scope.
class BudgetNetwork(
    private val client: HttpClient = getSeldaroClient()
) {

    companion object {
        private const val TAG = "BudgetNetwork"

        // Resolves the instance registered in the Koin root scope.
        fun shared(): BudgetNetwork = KoinPlatform.getKoin().get()
    }

    private val json: Json = AppJson.json

    // A failing call must not cancel the other requests launched on this scope.
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, _ -> }
    )

    @Deprecated("Collapses every failure to null; use setBudgetAsync, which returns a typed ApiError")
    fun setBudget(request: SetBudgetRequest, onResult: (BudgetResponse?) -> Unit) {
        // onResult runs on a Dispatchers.Default thread, not the caller's, so UI callers must
        // switch threads themselves. An exception thrown inside onResult goes to the empty handler
        // and is dropped without any report.
        scope.launch { onResult(setBudgetAsync(request).getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use getSummaryAsync, which returns a typed ApiError")
    fun getSummary(gatheringId: String, onResult: (BudgetResponse?) -> Unit) {
        // Any failure reaches the callback as null, so a missing summary and a failed request look
        // the same.
        scope.launch { onResult(getSummaryAsync(gatheringId).getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use createItemAsync, which returns a typed ApiError")
    fun createItem(request: CreateBudgetItemRequest, onResult: (BudgetItemResponse?) -> Unit) {
        scope.launch { onResult(createItemAsync(request).getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use updateItemAsync, which returns a typed ApiError")
    fun updateItem(request: UpdateBudgetItemRequest, onResult: (BudgetItemResponse?) -> Unit) {
        scope.launch { onResult(updateItemAsync(request).getOrNull()) }
    }

    @Deprecated("Collapses every failure to false; use deleteItemAsync, which returns a typed ApiError")
    fun deleteItem(itemId: String, onResult: (Boolean) -> Unit) {
        // Only isSuccess decides the result, so every kind of failure becomes false and any
        // returned value is discarded.
        scope.launch { onResult(deleteItemAsync(itemId).isSuccess) }
    }

    @Deprecated("Collapses every failure to null; use getItemsByGatheringAsync, which returns a typed ApiError")
    fun getItemsByGathering(
        gatheringId: String,
        onResult: (BudgetItemListResponse?) -> Unit
    ) {
        // Null means the request failed. It does not mean the gathering has no items.
        scope.launch { onResult(getItemsByGatheringAsync(gatheringId).getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use markPaidAsync, which returns a typed ApiError")
    fun markPaid(request: MarkPaidRequest, onResult: (BudgetItemResponse?) -> Unit) {
        scope.launch { onResult(markPaidAsync(request).getOrNull()) }
    }

}
