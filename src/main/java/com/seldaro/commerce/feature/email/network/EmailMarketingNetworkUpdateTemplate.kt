/*
 * Sends an updated marketing template to the email-marketing REST API and hands the decoded reply
 * to onResult. Each call posts the request as JSON under a fresh Idempotency-Key. Blank replies,
 * non-2xx statuses, decoding errors and other non-cancellation failures are logged and reported as
 * null; the function itself returns nothing.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.MarketingTemplateResponse
import com.seldaro.core.feature.email.network.UpdateMarketingTemplateRequest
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

suspend fun EmailMarketingNetwork.performUpdateTemplate(request: UpdateMarketingTemplateRequest, onResult: (MarketingTemplateResponse?) -> Unit) {
    val baseUrl = "/api/email/marketing/"
    val endpoint = "template/update"
    val apiUrl = SeldaroConfig.shared().getRestApiEndPointFor(baseUrl, endpoint)

    // Becomes true only once a decoded result exists, marking that any later exception came from
    // onResult and must be rethrown, not converted to null.
    var delivered = false
    try {
        // Fresh key for the Idempotency-Key header.
        val idem = IdempotencyKey.fresh()

        val client = seldaroClient
        val response = client.post {
            method = HttpMethod.Post
            url(apiUrl)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idem)
            setBody(request)
        }
        val body = response.bodyAsText()
        // Runs before the status check, so an empty error reply is logged as a null response
        // without its status code.
        if (body.isBlank()) {
            SeldaroLogger.e("EmailMarketingNetwork", "updateTemplate: null response")
            onResult(null)
            return
        }
        SeldaroLogger.d("EmailMarketingNetwork", "updateTemplate: success")

        // Treat non-2xx as failure.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("EmailMarketingNetwork", "updateTemplate: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // If the text is not valid JSON for the response type, the exception skips the callback
        // and reaches the catch.
        val decoded = json.decodeFromString<MarketingTemplateResponse?>(body)
        delivered = true
        onResult(decoded)

    } catch (e: Throwable) {
        if (delivered) throw e
        // Rethrown so cancelling the coroutine is not reported as a null result.
        if (e is kotlinx.coroutines.CancellationException) throw e
        SeldaroLogger.e("EmailMarketingNetwork", "updateTemplate failed: ${e.message}", e)
        onResult(null)
    }
}
