/*
 * Sends one JSON POST to the endpoint resolved for the given event and passes the decoded result
 * to onResult, which runs at most once. A non-success status, a blank body, a read or decode error
 * and a transport error all reach the caller as the same null, so callers cannot tell them apart.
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
 * Shared `POST /api/return/request/` runner for return actions; only the [event] differs.
 * Posts [request] with a fresh `Idempotency-Key` header and hands back the parsed
 * [com.seldaro.core.feature.returns.network.ReturnActionResponse], or null on any failure.
 * Cancellation is rethrown.
 */
internal suspend fun ReturnNetwork.postReturnAction(
    event: String,
    request: com.seldaro.core.feature.returns.network.ReturnActionRequest?,
    onResult: (com.seldaro.core.feature.returns.network.ReturnActionResponse?) -> Unit,
) {
    val url = com.seldaro.core.constant.SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/return/request/", event)
    // Guards the catch block: once onResult has run, an exception thrown from inside the callback
    // is logged but does not cause a second null delivery.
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
        // The body is read before the status check, so a failure while reading it, even on an
        // error response, lands in the catch and gives null.
        val text = httpResponse.bodyAsText()
        if (!httpResponse.status.isSuccess()) {
            com.seldaro.core.log.SeldaroLogger.e(
                "ReturnNetwork",
                "$event: HTTP ${httpResponse.status.value}",
            )
            delivered = true
            onResult(null)
            return
        }
        if (text.isBlank()) { delivered = true; onResult(null); return }
        // Malformed JSON throws here before delivered is set, so the catch still hands null to
        // onResult.
        val parsed = json.decodeFromString<com.seldaro.core.feature.returns.network.ReturnActionResponse?>(text)
        delivered = true
        onResult(parsed)
    } catch (e: Throwable) {
        // Cancellation must propagate to the calling coroutine rather than being logged and turned
        // into a null result.
        if (e is kotlinx.coroutines.CancellationException) throw e
        com.seldaro.core.log.SeldaroLogger.e("ReturnNetwork", "$event failed", e)
        if (!delivered) onResult(null)
    }
}
