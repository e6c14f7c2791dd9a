/*
 * Posts a campaign update to the campaign REST endpoint and hands the result to onResult as either
 * a decoded response or null. Inside the try block, network failures, error statuses and decode
 * errors are all turned into a logged null, so the callback is the single place callers learn the
 * outcome. Cancellation is the one exception that still propagates.
 */
package com.seldaro.commerce.feature.campaign.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.campaign.network.UpdateCampaignRequest
import com.seldaro.core.feature.campaign.network.UpdateCampaignResponse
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

import kotlinx.serialization.builtins.nullable

/**
 * Updates a campaign: posts the request as JSON with an Idempotency-Key header and passes the
 * decoded response, or null on an empty body, an HTTP error or a failure, to [onResult].
 */
public suspend fun CampaignNetwork.update(request: UpdateCampaignRequest?, onResult: (UpdateCampaignResponse?) -> Unit) {
    // Resolved before the try block, so a configuration failure here propagates rather than being
    // reported as null.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", "UPDATE_CAMPAIGN")
    try {
        // A key is obtained once per call, before the request is built, and is sent in the
        // Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val response: HttpResponse = seldaroClient.post {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        // A blank body returns null even on a success status, and because this check comes first,
        // a blank error response is not logged.
        if (body.isBlank()) { onResult(null); return }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CampaignNetwork", "update: HTTP ${response.status.value}")
            onResult(null); return
        }
        // Decoding only happens on a 2xx status; the nullable serializer maps a JSON null body to
        // a null result instead of throwing.
        val result = json.decodeFromString(UpdateCampaignResponse.serializer().nullable, body)
        onResult(result)
    } catch (e: Throwable) {
        // Cancellation must not be swallowed like other errors, otherwise the coroutine would
        // continue as if the update had simply failed.
        if (e is CancellationException) throw e
        SeldaroLogger.e("CampaignNetwork", "update failed", e)
        onResult(null)
    }
}
