/*
 * Posts a campaign retrieval request as JSON to the email marketing endpoint and hands the decoded
 * campaigns, or null on any handled failure, to onResult. Control runs through the request, a
 * blank-body check, a status check and decoding, then one callback; the catch block reports null
 * only if no result was delivered yet.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.EmailCampaignsResponse
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignsRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/** POST `.../campaign/retrieve` → [EmailCampaignsResponse]. See [EmailMarketingNetwork]. */
internal suspend fun EmailMarketingNetwork.fetchCampaigns(
    onResult: (EmailCampaignsResponse?) -> Unit,
    request: RetrieveEmailCampaignsRequest,
) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "campaign/retrieve")
    var delivered = false
    try {
        // A new key is generated on every call, so each invocation sends a different
        // Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val httpResponse: HttpResponse = seldaroClient.post {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val bodyText = httpResponse.bodyAsText()
        if (bodyText.isBlank()) {
            SeldaroLogger.e("EmailMarketingNetwork", "retrieveCampaigns: null response")
            onResult(null)
            return
        }
        SeldaroLogger.d("EmailMarketingNetwork", "retrieveCampaigns: success")
        if (!httpResponse.status.isSuccess()) {
            SeldaroLogger.e("EmailMarketingNetwork", "retrieveCampaigns: HTTP ${httpResponse.status.value}")
            onResult(null)
            return
        }
        // A malformed body makes this throw before delivered is set, so the catch block logs it
        // and still calls onResult(null) exactly once.
        val decoded = json.decodeFromString<EmailCampaignsResponse?>(bodyText)
        delivered = true
        onResult(decoded)
    } catch (t: Throwable) {
        // A failure raised by the caller's own callback is passed up unchanged.
        if (delivered) throw t
        if (t is CancellationException) throw t
        SeldaroLogger.e("EmailMarketingNetwork", "retrieveCampaigns failed: ${t.message}", t)
        onResult(null)
    }
}
