/*
 * Posts a template to be saved as JSON and passes the server's EmailTemplateResponse, or null, to
 * onResult. EmailNetwork supplies only the Json used to decode the reply. The URL comes from the
 * shared SeldaroConfig when invoke runs. Errors thrown by the request or by decoding are logged
 * and turned into a null result, while cancellation is rethrown.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.EmailTemplateResponse
import com.seldaro.core.feature.email.network.SaveEmailTemplateRequest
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
import kotlinx.serialization.decodeFromString

/** `POST /api/email/template/save`. */
internal class SaveTemplateCall(
    private val onResult: (EmailTemplateResponse?) -> Unit,
    private val network: EmailNetwork,
    private val request: SaveEmailTemplateRequest,
) {
    suspend operator fun invoke() {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/", "template/save")
        try {
            // Generated inside invoke, so every call, including a repeat of the same save, carries
            // its own key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // A whitespace-only body counts as blank and goes to the null branch, skipping the
            // status check.
            response.bodyAsText().takeIf { it.isNotBlank() }?.let { body ->
                SeldaroLogger.d("EmailNetwork", "saveTemplate: success")
                if (response.status.isSuccess()) {
                    onResult(network.json.decodeFromString<EmailTemplateResponse?>(body))
                } else {
                    SeldaroLogger.e("EmailNetwork", "saveTemplate: HTTP ${response.status.value}")
                    onResult(null)
                }
            } ?: run {
                SeldaroLogger.e("EmailNetwork", "saveTemplate: null response or payload")
                onResult(null)
            }
        } catch (e: CancellationException) {
            throw e // never swallow cancellation
        } catch (t: Throwable) {
            // Also reached when the body is not valid JSON for EmailTemplateResponse, since
            // decodeFromString throws a SerializationException.
            SeldaroLogger.e("EmailNetwork", "saveTemplate failed: ${t.message}", t)
            onResult(null)
        }
    }
}
