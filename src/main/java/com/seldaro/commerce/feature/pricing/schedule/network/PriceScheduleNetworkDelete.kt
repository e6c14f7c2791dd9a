/*
 * Sends a price schedule deletion to the server and passes the outcome to a callback. The id and
 * product are serialised into a JSON body and POSTed with an idempotency header, and the reply is
 * decoded into a nullable schedule. A blank body, a non-success status or any thrown error yields
 * null, and cancellation is rethrown.
 */
package com.seldaro.commerce.feature.pricing.schedule.network

import com.seldaro.core.feature.pricing.model.PriceSchedule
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
import kotlinx.serialization.builtins.nullable

/**
 * Posts a delete request for the given price schedule and reports the decoded
 * result, or null when the call fails or the response is empty.
 */
internal suspend fun PriceScheduleNetwork.deleteFromServer(
    id: String,
    productId: String,
    onResult: (PriceSchedule?) -> Unit,
) {
    // Becomes true only after the decoded result exists, just before it is handed to onResult.
    var delivered = false
    try {
        val payload = DeletePriceScheduleRequest(id = id, productId = productId)
        // Each call generates its own key.
        val idem = IdempotencyKey.fresh()
        val client = seldaroClient
        val endpoint = url("DELETE")
        val response = client.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idem)
            setBody(json.encodeToString(DeletePriceScheduleRequest.serializer(), payload))
        }
        val text = response.bodyAsText()
        // A blank body ends the call with null before the status is checked, so an empty error
        // reply is logged as a missing payload.
        if (text.isBlank()) {
            SeldaroLogger.e("PriceScheduleNetwork", "delete: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("PriceScheduleNetwork", "delete: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PriceScheduleNetwork", "delete: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer turns a JSON null body into null. A malformed body throws while
        // delivered is still false, so the caller receives null.
        onResult(json.decodeFromString(PriceSchedule.serializer().nullable, text).also { delivered = true })
    } catch (e: Throwable) {
        // Cancellation must propagate. If onResult itself throws after receiving the decoded
        // value, the exception is rethrown so the callback is not called a second time with null.
        if (e is CancellationException || delivered) throw e
        SeldaroLogger.e("PriceScheduleNetwork", "delete failed: ${e.message}", e)
        onResult(null)
    }
}
