package com.seldaro.commerce.feature.order.sync

import com.seldaro.commerce.feature.order.network.OrderNetwork
import com.seldaro.core.feature.order.network.CreateOrderRequest
import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.feature.sync.handler.SyncHandler
import com.seldaro.storage.feature.sync.handler.SyncResult
import com.seldaro.storage.feature.sync.handler.isSuccessStatus
import com.seldaro.storage.feature.sync.handler.syncResultForError
import com.seldaro.storage.table.order.OrderDatabaseTable
import kotlinx.serialization.json.Json

/**
 * Replays synced `ORDER_CREATED` events by creating the order through
 * [OrderNetwork.createAsync].
 *
 * Rejects on a malformed payload or an unsupported event type.
 *
 * Classification:
 * - success status → Success; the server row is persisted to the local table.
 * - any other status → Reject
 * - request failure → mapped by [syncResultForError]
 */
class OrderSyncHandler : SyncHandler {

    private val network = OrderNetwork.shared()
    /**
     * Unknown keys are ignored so a payload carrying extra fields still decodes instead of being
     * rejected as malformed.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun handle(event: SyncEvent): SyncResult {
        // Only ORDER_CREATED is replayed here; any other event type is rejected rather than
        // skipped.
        if (event.eventType != "ORDER_CREATED") {
            return SyncResult.Reject("Unsupported event type ${event.eventType}")
        }

        val request = try {
            json.decodeFromString(CreateOrderRequest.serializer(), event.payload)
        } catch (e: Exception) {
            SeldaroLogger.e(TAG, "Malformed ORDER_CREATED payload: ${e.message}", e)
            return SyncResult.Reject("Malformed payload: ${e.message}")
        }

        return network.createAsync(request).fold(
            onSuccess = { response ->
                if (isSuccessStatus(response.status)) {
                    // Confirmed by the server — persist the upstream row locally.
                    OrderDatabaseTable().insert(response.payload)
                    // Success is returned only after the local insert; if the insert throws, the
                    // exception leaves handle() unclassified.
                    SyncResult.Success
                } else {
                    SyncResult.Reject(
                        "Order replay rejected: status=${response.status}, message=${response.message}"
                    )
                }
            },
            onFailure = { throwable -> syncResultForError(throwable) },
        )
    }

    private companion object {
        const val TAG = "OrderSyncHandler"
    }
}
