/*
 * Fetches the holidays for one store of a business by POSTing both ids as JSON to the RETRIEVE
 * endpoint, then hands the decoded list or null to a callback. Each call sends a fresh idempotency
 * key. The body is checked for blankness before the status, so a blank body yields null whatever
 * the status. A non-success status then yields null. A decode failure falls into the catch, which
 * reports null only if the callback has not yet run.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.feature.storehours.model.StoreHoliday
import com.seldaro.core.feature.storehours.network.RetrieveStoreHolidayRequest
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

/** POST with `{ businessId, storeId }` to `RETRIEVE`. Passes the [StoreHoliday] list, or null, to [onResult]. */
suspend fun StoreHolidayNetwork.retrieve(
    businessId: String,
    storeId: String,
    onResult: (List<StoreHoliday>?) -> Unit,
) {
    var delivered = false
    try {
        val request = RetrieveStoreHolidayRequest(businessId = businessId, storeId = storeId)

        val key = IdempotencyKey.fresh()

        val response = seldaroClient.post(url("RETRIEVE")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(json.encodeToString(RetrieveStoreHolidayRequest.serializer(), request))
        }

        val payload = response.bodyAsText()

        if (payload.isBlank()) {
            SeldaroLogger.e("StoreHolidayNetwork", "retrieve: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("StoreHolidayNetwork", "retrieve: success")

        if (!response.status.isSuccess()) {
            SeldaroLogger.e("StoreHolidayNetwork", "retrieve: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A JSON null body decodes to null and is passed on as null, which is distinct from an
        // empty list for a store with no holidays.
        val decoded = json.decodeFromString<List<StoreHoliday>?>(payload)
        delivered = true
        onResult(decoded)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        SeldaroLogger.e("StoreHolidayNetwork", "retrieve failed: ${e.message}", e)
        if (!delivered) onResult(null)
    }
}
