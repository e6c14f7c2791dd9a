/*
 * Sends a store-hours delete as a JSON POST and reports the outcome through a callback instead of
 * a return value. The body is serialized from DeleteStoreHoursRequest. The reply is decoded as
 * nullable StoreHours only when its body is non-blank and its status is 2xx, and every other path
 * hands null to onResult.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.feature.storehours.model.StoreHours
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

/**
 * POSTs a delete request with an Idempotency-Key header. On a 2xx with a non-blank body
 * passes the server's decoded payload (or null) to [onResult], otherwise null.
 */
internal suspend fun StoreHoursNetwork.delete(
    id: String,
    businessId: String,
    onResult: (StoreHours?) -> Unit,
) {
    // Set just before the decoded value is handed over, so an exception thrown from onResult
    // itself does not make the catch block call onResult a second time.
    var delivered = false
    try {
        val request = DeleteStoreHoursRequest(id, businessId)
        // A new key is made on each call, so calling delete again sends a different key.
        val key = IdempotencyKey.fresh()

        val response: HttpResponse = seldaroClient.post(url("DELETE")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody<String>(json.encodeToString(DeleteStoreHoursRequest.serializer(), request))
        }

        val payload: String = response.bodyAsText()
        // Checked before the status, so a blank body yields null whatever the status code.
        if (payload.isBlank()) {
            SeldaroLogger.e("StoreHoursNetwork", "delete: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("StoreHoursNetwork", "delete: success")
        if (response.status.isSuccess()) {
            // A body holding the JSON literal null decodes to null; a malformed body throws here,
            // before delivered is set, so the catch block still sends null.
            val decoded = json.decodeFromString(StoreHours.serializer().nullable, payload)
            delivered = true
            onResult(decoded)
        } else {
            SeldaroLogger.e("StoreHoursNetwork", "delete: HTTP ${response.status.value}")
            onResult(null)
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being logged and turned into a
        // null result.
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("StoreHoursNetwork", "delete failed: ${e.message}", e)
        if (!delivered) onResult(null)
    }
}
