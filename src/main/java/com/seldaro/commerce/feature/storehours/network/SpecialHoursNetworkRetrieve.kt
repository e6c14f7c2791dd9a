/*
 * Fetches the special-hours entries for a business and store by posting a JSON request with a
 * fresh idempotency key, then passes the list or null to onResult. A blank body, a non-success
 * status, or any thrown error other than cancellation ends in onResult(null). Cancellation is
 * rethrown without a callback. A successful result is delivered after the try block, outside the
 * catch handlers.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.feature.storehours.model.SpecialHours
import com.seldaro.core.feature.storehours.network.RetrieveSpecialHoursRequest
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
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

internal suspend fun SpecialHoursNetwork.retrieveSpecialHours(
    businessId: String,
    storeId: String,
    onResult: (List<SpecialHours>?) -> Unit
) {

    // Declared outside the try so the final callback can run after the handlers. It stays null
    // when the body decodes to JSON null.
    var decoded: List<SpecialHours>? = null
    try {
        val input = RetrieveSpecialHoursRequest(businessId = businessId, storeId = storeId)
        val idempotencyKey = IdempotencyKey.fresh()

        val client = seldaroClient
        // Resolved before the request block, where url(...) means the builder's extension
        val endpoint = url("RETRIEVE")

        val response = client.post {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(json.encodeToString(RetrieveSpecialHoursRequest.serializer(), input))
        }

        val payload = response.bodyAsText()

        // This runs before the status check, so an error status with an empty body takes this
        // path.
        if (payload.isBlank()) {
            SeldaroLogger.e("SpecialHoursNetwork", "retrieve: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("SpecialHoursNetwork", "retrieve: success")

        val ok = response.status.isSuccess()
        if (!ok) {
            SeldaroLogger.e("SpecialHoursNetwork", "retrieve: HTTP ${response.status.value}")
            onResult(null)
            return
        }

        // With the nullable list serializer, a JSON null gives null and an empty array gives an
        // empty list; both reach onResult.
        decoded = json.decodeFromString(ListSerializer(SpecialHours.serializer()).nullable, payload)

    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Throwable) {
        SeldaroLogger.e("SpecialHoursNetwork", "retrieve failed: ${e.message}", e)
        onResult(null)
        // Returning here keeps the final onResult call below from running as well.
        return
    }
    // This line is reached only when the body was decoded without an exception.
    onResult(decoded)
}
