/*
 * Replays a queued sale-creation sync event against the sale network. Only "SALE_CREATED" events
 * are accepted: the JSON payload is decoded into a create request, sent through createAsync, and
 * on an accepted response the returned sale is stored in the local sale table. Malformed payloads
 * and rejected responses become Reject results, while failed calls are mapped by
 * syncResultForError.
 */
package com.seldaro.commerce.feature.sale.sync

import com.seldaro.commerce.feature.sale.network.SaleNetwork
import com.seldaro.core.feature.sale.network.CreateSaleRequest
import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.feature.sync.handler.SyncHandler
import com.seldaro.storage.feature.sync.handler.SyncResult
import com.seldaro.storage.feature.sync.handler.isSuccessStatus
import com.seldaro.storage.feature.sync.handler.syncResultForError
import com.seldaro.storage.table.sale.SaleDatabaseTable
import kotlinx.serialization.json.Json

class SaleSyncHandler : SyncHandler {
    private val network = SaleNetwork.shared()
    /**
     * Unknown fields in the payload are skipped rather than failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun handle(event: SyncEvent): SyncResult {
        // Any other event type is rejected before any network call.
        if (event.eventType != "SALE_CREATED") {
            return SyncResult.Reject("Unsupported event type ${event.eventType}")
        }

        val request = try {
            json.decodeFromString<CreateSaleRequest>(event.payload)
        } catch (error: Exception) {
            SeldaroLogger.e("SaleSyncHandler", "Malformed SALE_CREATED payload: ${error.message}", error)
            return SyncResult.Reject("Malformed payload: ${error.message}")
        }

        val result = network.createAsync(request)
        return result.fold(
            onSuccess = { response ->
                val serverId = response.payload?.id
                if (isSuccessStatus(response.status) && !serverId.isNullOrEmpty()) {
                    // Reached only when the status counts as success and the server id is
                    // non-empty.
                    SaleDatabaseTable().insert(response.payload)
                    SeldaroLogger.d("SaleSyncHandler", "Sale synced successfully: serverId=$serverId")
                    return SyncResult.Success
                }
                SeldaroLogger.w("SaleSyncHandler", "Sale sync rejected: status=${response.status}, message=${response.message}")
                SyncResult.Reject("Sale replay rejected: status=${response.status}, message=${response.message}")
            },
            onFailure = { error -> syncResultForError(error) }
        )
    }
}
