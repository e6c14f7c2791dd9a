/*
 * Posts a log-retrieval request as JSON to the email log endpoint with a newly generated
 * idempotency key, and delivers the result through onResult. A 2xx status with a non-blank body is
 * decoded as EmailLogsResponse. Blank bodies, non-2xx statuses and thrown errors all produce null.
 * Cancellation is the exception: it propagates to the caller.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.EmailLogsResponse
import com.seldaro.core.feature.email.network.RetrieveEmailLogsRequest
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

// ── Retrieve logs (POST) ─────────────────────────────────────────────────────

internal suspend fun retrieveLogsAction(
    network: EmailNetwork,
    request: RetrieveEmailLogsRequest,
    onResult: (EmailLogsResponse?) -> Unit,
) {
    // Because the endpoint is resolved before the try block, configuration errors escape to the
    // caller without a null callback.
    val url = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/email/", "log/retrieve")
    try {
        val idempotencyKey: String = IdempotencyKey.fresh()
        val response = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val payload = response.bodyAsText()
        // Whitespace-only or empty bodies end the call with null regardless of status code.
        if (payload.isBlank()) {
            SeldaroLogger.e("EmailNetwork", "retrieveLogs: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("EmailNetwork", "retrieveLogs: success")
        if (response.status.isSuccess()) {
            // A JSON null payload decodes to null here. A body that does not match the expected
            // shape throws and ends in the catch with null.
            onResult(network.json.decodeFromString(EmailLogsResponse.serializer().nullable, payload))
        } else {
            SeldaroLogger.e("EmailNetwork", "retrieveLogs: HTTP ${response.status.value}")
            onResult(null)
        }
    } catch (e: Throwable) {
        // Cancelled coroutines rethrow here, so onResult is never called for them.
        if (e is CancellationException) throw e
        SeldaroLogger.e("EmailNetwork", "retrieveLogs failed: ${e.message}", e)
        onResult(null)
    }
}
