/*
 * Sends a delete request for one special-hours entry, identified by id and businessId, as a JSON
 * POST with a fresh idempotency key. It reports the outcome through onResult. A blank body or a
 * non-success status yields null; otherwise the body is decoded as a nullable SpecialHours. Any
 * other thrown error is logged and reported as null, while cancellation is rethrown.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.feature.storehours.model.SpecialHours
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

internal suspend fun SpecialHoursNetwork.deleteSpecialHours(
    id: String,
    businessId: String,
    onResult: (SpecialHours?) -> Unit
) {

    // Set just before each onResult call so the catch block does not call the callback a second
    // time if onResult itself throws.
    var delivered = false
    try {
        val input = DeleteSpecialHoursRequest(id = id, businessId = businessId)
        val idempotencyKey = IdempotencyKey.fresh()

        val client = seldaroClient
        // Resolved before the request block, where url(...) means the builder's extension
        val endpoint = url("DELETE")

        val response = client.post {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(json.encodeToString(DeleteSpecialHoursRequest.serializer(), input))
        }

        val payload = response.bodyAsText()

        // This runs before the status check, so an error status with an empty body takes this
        // path.
        if (payload.isBlank()) {
            SeldaroLogger.e("SpecialHoursNetwork", "delete: null response or payload")
            delivered = true
            onResult(null)
            return
        }

        SeldaroLogger.d("SpecialHoursNetwork", "delete: success")

        val ok = response.status.isSuccess()
        if (!ok) {
            SeldaroLogger.e("SpecialHoursNetwork", "delete: HTTP ${response.status.value}")
            delivered = true
            onResult(null)
            return
        }

        // The nullable serializer turns a JSON null body into null instead of throwing.
        val hours = json.decodeFromString(SpecialHours.serializer().nullable, payload)
        delivered = true
        onResult(hours)

    } catch (ce: CancellationException) {
        // Rethrown so cancellation reaches the caller's coroutine; onResult is not called on this
        // path.
        throw ce
    } catch (e: Throwable) {
        SeldaroLogger.e("SpecialHoursNetwork", "delete failed: ${e.message}", e)
        if (!delivered) onResult(null)
    }
}
