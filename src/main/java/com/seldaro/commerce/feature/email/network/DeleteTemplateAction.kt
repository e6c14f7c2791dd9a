/*
 * Posts a template-deletion request as JSON to the email template delete endpoint and hands the
 * outcome to onResult instead of returning it. A fresh idempotency key goes with each call. The
 * callback receives a decoded EmailTemplateResponse only for a 2xx status with a non-blank body,
 * and null otherwise. Coroutine cancellation is rethrown without a callback.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.DeleteEmailTemplateRequest
import com.seldaro.core.feature.email.network.EmailTemplateResponse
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

// ── Delete template (POST) ───────────────────────────────────────────────────

internal suspend fun deleteTemplateAction(
    network: EmailNetwork,
    request: DeleteEmailTemplateRequest,
    onResult: (EmailTemplateResponse?) -> Unit,
) {
    // This lookup sits outside the try, so a failure here reaches the caller directly and onResult
    // is not invoked.
    val url = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/email/", "template/delete")
    try {
        // Each call generates its own key, so a caller that calls this function again sends a new
        // key rather than repeating the earlier one.
        val idempotencyKey: String = IdempotencyKey.fresh()
        val response = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val payload = response.bodyAsText()
        // A blank body counts as failure before the status is read, so even a 204 reply yields
        // null.
        if (payload.isBlank()) {
            SeldaroLogger.e("EmailNetwork", "deleteTemplate: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("EmailNetwork", "deleteTemplate: success")
        if (response.status.isSuccess()) {
            // The nullable serializer turns a literal JSON null body into null, while malformed
            // JSON throws and is reported as null by the catch below.
            onResult(network.json.decodeFromString(EmailTemplateResponse.serializer().nullable, payload))
        } else {
            SeldaroLogger.e("EmailNetwork", "deleteTemplate: HTTP ${response.status.value}")
            onResult(null)
        }
    } catch (e: Throwable) {
        // Rethrowing keeps structured cancellation working, and the callback is skipped for a
        // cancelled call.
        if (e is CancellationException) throw e
        SeldaroLogger.e("EmailNetwork", "deleteTemplate failed: ${e.message}", e)
        onResult(null)
    }
}
