/*
 * Sends a JSON POST naming one store holiday by id and business id to the DELETE endpoint, and
 * reports the outcome through a callback rather than a return value. Each call attaches a key from
 * IdempotencyKey.fresh() as the Idempotency-Key header. A blank body, a non-success status or a
 * thrown error yields null; otherwise the body is decoded as a nullable StoreHoliday. Cancellation
 * is rethrown instead of being reported.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.feature.storehours.model.StoreHoliday
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString

/** POST to `DELETE`. Passes the deleted holiday, or null, to [onResult]. */
suspend fun StoreHolidayNetwork.delete(
    id: String,
    businessId: String,
    onResult: (StoreHoliday?) -> Unit,
) {
    // Set just before the success callback, so that if onResult itself throws, the catch block
    // logs the error without calling onResult a second time.
    var delivered = false
    try {
        val request = DeleteStoreHolidayRequest(id = id, businessId = businessId)

        val key = IdempotencyKey.fresh()
        val response = seldaroClient.post(url("DELETE")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(json.encodeToString(DeleteStoreHolidayRequest.serializer(), request))
        }

        val payload = response.bodyAsText()
        if (payload.isBlank()) {
            SeldaroLogger.e("StoreHolidayNetwork", "delete: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("StoreHolidayNetwork", "delete: success")

        if (!response.status.isSuccess()) {
            SeldaroLogger.e("StoreHolidayNetwork", "delete: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        val decoded = json.decodeFromString<StoreHoliday?>(payload)
        delivered = true
        onResult(decoded)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        SeldaroLogger.e("StoreHolidayNetwork", "delete failed: ${e.message}", e)
        if (!delivered) onResult(null)
    }
}
