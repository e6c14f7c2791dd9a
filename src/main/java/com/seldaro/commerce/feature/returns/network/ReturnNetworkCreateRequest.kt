/*
 * Creates a return request: the body goes out as one JSON POST to the endpoint resolved for the
 * "CREATE" event, and onResult receives the decoded CreateReturnResponse or null. A non-success
 * status, a blank body, a read or decode error and a transport error all give null. Cancellation
 * skips the callback.
 */
package com.seldaro.commerce.feature.returns.network

import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * `POST /api/return/request/` — create a new return request.
 */
internal suspend fun ReturnNetwork.createReturnRequest(
    request: com.seldaro.core.feature.returns.network.CreateReturnRequestBody?,
    onResult: (com.seldaro.core.feature.returns.network.CreateReturnResponse?) -> Unit,
) {
    val url = com.seldaro.core.constant.SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/return/request/", "CREATE")
    // Set just before each onResult call, so that if the callback itself throws, the catch block
    // only logs it and does not call onResult a second time.
    var delivered = false
    try {
        // One fresh Idempotency-Key per call.
        val httpResponse = com.seldaro.core.network.IdempotencyKey.fresh().let { key ->
            seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
        }
        val text = httpResponse.bodyAsText()
        if (!httpResponse.status.isSuccess()) {
            com.seldaro.core.log.SeldaroLogger.e(
                "ReturnNetwork",
                "create: HTTP ${httpResponse.status.value}",
            )
            delivered = true
            onResult(null)
            return
        }
        // A blank body gives null instead of a decode exception.
        if (text.isBlank()) { delivered = true; onResult(null); return }
        val parsed = json.decodeFromString<com.seldaro.core.feature.returns.network.CreateReturnResponse?>(text)
        delivered = true
        onResult(parsed)
    } catch (e: Throwable) {
        // Rethrowing lets coroutine cancellation propagate, so onResult is not called in that
        // case.
        if (e is kotlinx.coroutines.CancellationException) throw e
        com.seldaro.core.log.SeldaroLogger.e("ReturnNetwork", "create failed", e)
        if (!delivered) onResult(null)
    }
}
