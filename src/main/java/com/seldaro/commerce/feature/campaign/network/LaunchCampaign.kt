/*
 * Posts a launch-campaign request as JSON and hands the decoded response, or null, to a callback
 * instead of returning it. Blank bodies, non-success statuses and thrown errors all end in
 * onResult(null), while coroutine cancellation is rethrown.
 */
package com.seldaro.commerce.feature.campaign.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.campaign.network.LaunchCampaignRequest
import com.seldaro.core.feature.campaign.network.LaunchCampaignResponse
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

import java.util.concurrent.CancellationException

internal suspend fun CampaignNetwork.launchCampaign(
    request: LaunchCampaignRequest,
    onResult: (LaunchCampaignResponse?) -> Unit
) {
    // Resolved outside the try: a failure here is not reported through onResult.
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", "LAUNCH_CAMPAIGN")
    return try {
        // A new key is made on every call, so re-invoking this function sends a different key each
        // time.
        val idempotencyKey = IdempotencyKey.fresh()
        val client = seldaroClient
        val response = client.post {
            method = HttpMethod.Post
            url(endPoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val responseStr = response.bodyAsText()

        // This is checked before the status, so a blank error response yields null without being
        // logged.
        if (responseStr.isBlank()) {
            onResult(null)
            return
        }

        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CampaignNetwork", "launch: HTTP ${response.status.value}")
            onResult(null)
            return
        }

        // Decoding to a nullable type turns a literal JSON null body into null, and malformed JSON
        // throws into the catch below.
        val decoded = json.decodeFromString<LaunchCampaignResponse?>(responseStr)
        onResult(decoded)

    } catch (e: Throwable) {
        // Rethrowing keeps cancellation working; otherwise it would be reported as a null result.
        if (e is CancellationException) {
            throw e
        }

        SeldaroLogger.e("CampaignNetwork", "launch failed", e)
        onResult(null)
    }
}
