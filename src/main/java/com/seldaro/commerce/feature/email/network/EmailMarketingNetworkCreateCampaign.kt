/*
 * Sends a POST to the email marketing campaign/create endpoint and hands the result to a callback
 * instead of returning it. The request carries the JSON body and a freshly generated idempotency
 * key and is executed on the shared client. A blank body is rejected first, then a non-success
 * status, and only after that is the body decoded. Any exception before delivery is logged and
 * turned into onResult(null).
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.CreateEmailCampaignRequest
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
 * Suspends for the whole network round trip. The outcome is reported only via onResult, where null
 * covers both failures and a JSON null body.
 */
internal suspend fun EmailMarketingNetwork.performCreateCampaign(request: CreateEmailCampaignRequest, onResult: (EmailCampaignResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "campaign/create")
        // Marks that the decoded result was handed over, so an exception thrown by the callback
        // propagates instead of triggering a second onResult(null).
        var delivered = false
        try {
            // Generated inside the call, so repeating the call sends a different key each time.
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
            // Checked ahead of the status, so a failed request with an empty body is logged as a
            // null response rather than as an HTTP error.
            if (text.isBlank()) {
                SeldaroLogger.e("EmailMarketingNetwork", "createCampaign: null response")
                onResult(null)
                return
            }
            SeldaroLogger.d("EmailMarketingNetwork", "createCampaign: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmailMarketingNetwork", "createCampaign: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a literal null body into null instead of an exception.
            // Malformed JSON still throws into the catch below.
            val decoded = json.decodeFromString(EmailCampaignResponse.serializer().nullable, text)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (delivered) throw e
            // Coroutine cancellation on the JVM arrives as this type. Rethrowing it lets
            // cancellation propagate instead of becoming a null result.
            if (e is CancellationException) {
                throw e
            }
            SeldaroLogger.e("EmailMarketingNetwork", "createCampaign failed: ${e.message}", e)
            onResult(null)
        }
    }
