/*
 * Replays queued payment events against the server and records successful ones locally. The handle
 * method accepts only "PAYMENT_PROCESSED" events and rejects every other type. For an accepted
 * event, a payload that fails to decode or a reply with a non-success status becomes a Reject.
 * Network failures are mapped by syncResultForError.
 */
package com.seldaro.commerce.feature.transaction.sync

import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.feature.transaction.network.ProcessPaymentRequest
import com.seldaro.core.feature.transaction.network.TransactionNetwork
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.feature.sync.handler.SyncHandler
import com.seldaro.storage.feature.sync.handler.SyncResult
import com.seldaro.storage.feature.sync.handler.isSuccessStatus
import com.seldaro.storage.feature.sync.handler.syncResultForError
import com.seldaro.storage.table.transaction.TransactionDatabaseTable
import kotlinx.serialization.json.Json

/**
 * Sync handler for `PAYMENT_PROCESSED` events. The event payload is decoded
 * back into a [ProcessPaymentRequest], re-issued through
 * [TransactionNetwork.processPaymentAsync], and a successful response is
 * stored locally.
 */
class TransactionSyncHandler : SyncHandler {

    private val network = TransactionNetwork.shared()
    /**
     * Payload fields unknown to ProcessPaymentRequest are skipped instead of failing the decode,
     * which would otherwise reject the event.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun handle(event: SyncEvent): SyncResult = when (event.eventType) {
        "PAYMENT_PROCESSED" -> handlePayment(event)
        else -> SyncResult.Reject("Unsupported event type ${event.eventType}")
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun handlePayment(event: SyncEvent): SyncResult {
        // A decode failure returns Reject from the whole function, so the network is never called
        // for that event.
        val request = try {
            json.decodeFromString(ProcessPaymentRequest.serializer(), event.payload)
        } catch (e: Exception) {
            SeldaroLogger.e(TAG, "Malformed PAYMENT_PROCESSED payload: ${e.message}", e)
            return SyncResult.Reject("Malformed payload: ${e.message}")
        }

        // Result.fold sends the successful response to onSuccess and the failure's Throwable to
        // onFailure.
        return network.processPaymentAsync(request).fold(
            onSuccess = { response ->
                val status = response.status
                if (isSuccessStatus(status)) {
                    // The local row is written only after a success status, using a fresh table
                    // instance for each event.
                    TransactionDatabaseTable().insert(response.payload)
                    SyncResult.Success
                } else {
                    // The status and server message are carried in the rejection reason.
                    SyncResult.Reject("Payment replay rejected: status=$status, message=${response.message}")
                }
            },
            onFailure = { syncResultForError(it) },
        )
    }

    private companion object {
        const val TAG = "TransactionSyncHandler"
    }
}
