/*
 * Sends a return RETRIEVE request as JSON through the shared Ktor client and reports the outcome
 * to a callback, not as a return value. Once the request is under way, the callback runs at most
 * once: with the decoded response on success, otherwise with null. Coroutine cancellation is
 * rethrown rather than reported.
 */
package com.seldaro.commerce.feature.returns.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.returns.network.RetrieveReturnRequestBody
import com.seldaro.core.feature.returns.network.RetrieveReturnResponse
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

/**
 * Posts [request] to the RETRIEVE return endpoint and hands the decoded response to [onResult].
 * [onResult] receives null on a non-success status, an empty body or any failure.
 */
internal suspend fun ReturnNetwork.retrieve(
    request: RetrieveReturnRequestBody,
    onResult: (RetrieveReturnResponse?) -> Unit,
) {
    // This runs outside the try, so a failure here reaches the caller and onResult is never
    // invoked.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/return/request/", "RETRIEVE")

    // This is set just before each onResult call, so that if onResult itself throws, the catch
    // block does not call it again with null.
    var delivered = false
    try {
        // Each call generates a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val resp = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        // The body is read before the status check, so an exception while reading it is caught and
        // reported as null.
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            SeldaroLogger.e("ReturnNetwork", "retrieve: HTTP ${resp.status.value}")
            delivered = true
            onResult(null)
            return
        }
        if (body.isBlank()) {
            delivered = true
            onResult(null)
        } else {
            // Decoding to a nullable type lets a literal JSON null body reach onResult as null;
            // malformed JSON throws and is reported as null by the catch.
            json.decodeFromString<RetrieveReturnResponse?>(body).let { delivered = true; onResult(it) }
        }
    } catch (e: Throwable) {
        // Rethrowing lets cancellation stop the calling coroutine instead of turning it into a
        // null result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("ReturnNetwork", "retrieve failed", e)
        if (!delivered) onResult(null)
    }
}
