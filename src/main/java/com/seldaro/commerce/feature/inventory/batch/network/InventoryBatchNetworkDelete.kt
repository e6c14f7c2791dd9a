/*
 * Posts a delete request for one inventory batch and reports the outcome through the callback. A
 * successful, non-blank response yields the decoded batch, while a blank body, an error status or
 * a thrown failure yields null, and cancellation is rethrown instead.
 */
package com.seldaro.commerce.feature.inventory.batch.network

import com.seldaro.core.feature.inventory.batch.model.InventoryBatch
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.CancellationException

internal suspend fun InventoryBatchNetwork.deleteBatch(id: String, businessId: String, onResult: (InventoryBatch?) -> Unit) {
        // Set just before the decoded result is handed over, so an exception thrown from onResult
        // does not trigger a second, null callback.
        var delivered = false
        try {
            val request = DeleteInventoryBatchRequest(id = id, businessId = businessId)
            val idempotencyKey = IdempotencyKey.fresh()

            val response: HttpResponse = seldaroClient.preparePost(url("delete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeleteInventoryBatchRequest.serializer(), request))
            }.execute()

            // A blank body becomes null and is rejected before the status is read, so an error
            // status with an empty body also ends in this branch.
            val payload = response.bodyAsText().takeIf { it.isNotBlank() }
            if (payload == null) {
                SeldaroLogger.e("InventoryBatchNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("InventoryBatchNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("InventoryBatchNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a JSON null body into a null batch rather than an
            // exception, while malformed JSON throws and the catch reports null.
            val decoded = json.decodeFromString(InventoryBatch.serializer().nullable, payload)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // Rethrowing lets the coroutine stop instead of reporting cancellation as a failed
            // delete.
            if (t is CancellationException) throw t
            SeldaroLogger.e("InventoryBatchNetwork", "delete failed: ${t.message}", t)
            if (!delivered) onResult(null)
        }
    }
