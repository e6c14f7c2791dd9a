/*
 * Posts a fulfillment retrieval request as JSON to the configured REST endpoint and passes the
 * decoded response, or null, to onResult. Each call sends its own idempotency key. A blank body, a
 * non-success status or a thrown error all end in null, while coroutine cancellation is rethrown.
 */
package com.seldaro.commerce.feature.fulfillment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.fulfillment.network.RetrieveFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.RetrieveFulfillmentResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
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

internal suspend fun FulfillmentNetwork.retrieve(
    request: RetrieveFulfillmentRequest,
    onResult: (RetrieveFulfillmentResponse?) -> Unit,
) {
    val endPoint = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/fulfillment/", "RETRIEVE_FULFILLMENT")

    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val client: HttpClient = seldaroClient
        val response: HttpResponse = client.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        
        val respStr = response.bodyAsText()
        // This check runs before the status check, so an error status with an empty body, such as
        // a 500 with no content, yields null without a log line.
        if (respStr.isBlank()) {
             onResult(null)
             return
        }
        if (!response.status.isSuccess()) {
             SeldaroLogger.e("FulfillmentNetwork", "retrieve: HTTP ${response.status.value}")
             onResult(null)
             return
        }
        // The nullable serializer lets a literal null body decode to a null response instead of
        // failing.
        onResult(json.decodeFromString(RetrieveFulfillmentResponse.serializer().nullable, respStr))
    } catch (e: Throwable) {
        // Rethrown so coroutine cancellation propagates instead of being logged and reported as a
        // null result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("FulfillmentNetwork", "retrieve failed", e)
        onResult(null)
    }
}
