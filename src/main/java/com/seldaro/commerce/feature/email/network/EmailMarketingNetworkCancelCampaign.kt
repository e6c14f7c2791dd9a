/*
 * Sends a POST to the email marketing campaign/cancel endpoint and reports the outcome through a
 * callback rather than a return value. The request carries the JSON body and a newly generated
 * idempotency key and runs on the shared client. The response body is then checked for blankness,
 * the status is checked, and only then is the body decoded. Errors before decoding are logged and
 * reported as onResult(null).
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.CancelEmailCampaignRequest
import com.seldaro.core.feature.email.network.EmailCampaignResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

/**
 * Must run in a coroutine. The result comes only through onResult, where null stands for any
 * failure or for a body that decodes to JSON null.
 */
internal suspend fun EmailMarketingNetwork.performCancelCampaign(request: CancelEmailCampaignRequest, onResult: (EmailCampaignResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "campaign/cancel")
        // Set just before the successful callback, so an exception thrown by onResult is rethrown
        // instead of being answered with a second onResult(null).
        var delivered = false
        try {
            // A new key is made on each call, so separate calls never share one, even for an
            // identical request.
            val idempotencyKey = IdempotencyKey.fresh()
            val builder = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val response = HttpStatement(builder, seldaroClient).execute()
            val text = response.bodyAsText()
            // This runs before the status check, so an error status with an empty body is logged
            // as a null response.
            if (text.isBlank()) {
                SeldaroLogger.e("EmailMarketingNetwork", "cancelCampaign: null response")
                onResult(null)
                return
            }
            SeldaroLogger.d("EmailMarketingNetwork", "cancelCampaign: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmailMarketingNetwork", "cancelCampaign: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // With the nullable serializer, a literal null body decodes to null instead of
            // throwing. Malformed JSON still throws and is caught below.
            val decoded = json.decodeFromString(EmailCampaignResponse.serializer().nullable, text)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (delivered) throw e
            // On the JVM, coroutine cancellation uses this type, so rethrowing it keeps a
            // cancelled call from being reported as a failed one.
            if (e is CancellationException) {
                throw e
            }
            SeldaroLogger.e("EmailMarketingNetwork", "cancelCampaign failed: ${e.message}", e)
            onResult(null)
        }
    }
