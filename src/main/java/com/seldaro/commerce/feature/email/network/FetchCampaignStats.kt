/*
 * Sends a campaign-stats request as JSON to the email marketing REST endpoint and reports the
 * outcome through the onResult callback, not a return value. A blank body, a non-success status or
 * an exception before delivery all end in onResult(null), while coroutine cancellation is
 * rethrown.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.EmailCampaignStatsResponse
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignStatsRequest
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

/** POST `.../campaign/stats` → [EmailCampaignStatsResponse]. See [EmailMarketingNetwork]. */
internal suspend fun EmailMarketingNetwork.fetchCampaignStats(
    onResult: (EmailCampaignStatsResponse?) -> Unit,
    request: RetrieveEmailCampaignStatsRequest,
) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "campaign/stats")
    // Set just before the callback gets decoded data, so an exception thrown inside onResult is
    // rethrown rather than caught and followed by a second onResult(null).
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val httpResponse: HttpResponse = seldaroClient.post {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val bodyText = httpResponse.bodyAsText()
        // The body is checked before the status, so an error response with an empty body is logged
        // as a null response without its HTTP code.
        if (bodyText.isBlank()) {
            SeldaroLogger.e("EmailMarketingNetwork", "getCampaignStats: null response")
            onResult(null)
            return
        }
        SeldaroLogger.d("EmailMarketingNetwork", "getCampaignStats: success")
        if (!httpResponse.status.isSuccess()) {
            SeldaroLogger.e("EmailMarketingNetwork", "getCampaignStats: HTTP ${httpResponse.status.value}")
            onResult(null)
            return
        }
        val decoded = json.decodeFromString<EmailCampaignStatsResponse?>(bodyText)
        delivered = true
        onResult(decoded)
    } catch (t: Throwable) {
        if (delivered) throw t
        // Cancellation must reach the calling coroutine; catching it here would report null to
        // onResult for a cancelled job.
        if (t is CancellationException) throw t
        SeldaroLogger.e("EmailMarketingNetwork", "getCampaignStats failed: ${t.message}", t)
        onResult(null)
    }
}
