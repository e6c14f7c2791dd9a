/*
 * Sends a JSON POST that asks the email service for templates and hands the decoded
 * EmailTemplatesResponse, or null on any failure, to onResult. The request and the Json instance
 * from EmailNetwork are fixed at construction. The URL is resolved from the shared SeldaroConfig
 * each time invoke runs, and invoke must run inside a coroutine. Errors other than cancellation
 * are logged and reported as a null result instead of being thrown.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.EmailTemplatesResponse
import com.seldaro.core.feature.email.network.RetrieveEmailTemplatesRequest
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

/** `POST /api/email/template/retrieve`. */
internal class RetrieveTemplatesCall(
    private val onResult: (EmailTemplatesResponse?) -> Unit,
    private val network: EmailNetwork,
    private val request: RetrieveEmailTemplatesRequest,
) {
    suspend operator fun invoke() {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/", "template/retrieve")
        try {
            // A new key is made on each invoke, so running the same instance again sends a
            // different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body is read before the status is checked, so a blank body yields null whatever
            // the status, for example an empty 200 reply.
            response.bodyAsText().takeIf { it.isNotBlank() }?.let { body ->
                SeldaroLogger.d("EmailNetwork", "retrieveTemplates: success")
                if (response.status.isSuccess()) {
                    // Decoding to a nullable type means a literal JSON null body also reaches
                    // onResult as null.
                    onResult(network.json.decodeFromString<EmailTemplatesResponse?>(body))
                } else {
                    SeldaroLogger.e("EmailNetwork", "retrieveTemplates: HTTP ${response.status.value}")
                    onResult(null)
                }
            } ?: run {
                SeldaroLogger.e("EmailNetwork", "retrieveTemplates: null response or payload")
                onResult(null)
            }
        } catch (e: CancellationException) {
            throw e // never swallow cancellation
        } catch (t: Throwable) {
            SeldaroLogger.e("EmailNetwork", "retrieveTemplates failed: ${t.message}", t)
            onResult(null)
        }
    }
}
