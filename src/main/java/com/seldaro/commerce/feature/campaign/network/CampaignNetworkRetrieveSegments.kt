/*
 * Sends one retrieve-segments request to the campaign REST endpoint and reports the outcome only
 * through onResult, which receives the decoded response or null. The steps run in a fixed order:
 * resolve the endpoint, post the JSON body, read the body text, reject a blank body, reject an
 * error status, then decode.
 */
package com.seldaro.commerce.feature.campaign.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.campaign.network.RetrieveSegmentRequest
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
 * Retrieves segments: posts the request as JSON with an Idempotency-Key header and passes the
 * decoded response, or null on an empty body, an HTTP error or a failure, to [onResult].
 */
public suspend fun CampaignNetwork.retrieveSegments(request: RetrieveSegmentRequest?, onResult: (RetrieveSegmentResponse?) -> Unit) {
    // The endpoint is resolved outside the try block, so an exception here reaches the caller
    // instead of becoming a null result.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", "RETRIEVE_SEGMENTS")
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response: HttpResponse = seldaroClient.post {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        // The blank check runs before the status check, so an error status with an empty body
        // yields null without being logged.
        if (body.isBlank()) { onResult(null); return }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CampaignNetwork", "retrieveSegments: HTTP ${response.status.value}")
            onResult(null); return
        }
        // The nullable serializer lets a literal JSON null body decode to null rather than fail,
        // while malformed JSON throws into the catch block.
        val result = json.decodeFromString(RetrieveSegmentResponse.serializer().nullable, body)
        onResult(result)
    } catch (e: Throwable) {
        // Rethrowing cancellation keeps the coroutine cancellable; catching it as an ordinary
        // failure would report null and let the caller go on after cancellation.
        if (e is CancellationException) throw e
        SeldaroLogger.e("CampaignNetwork", "retrieveSegments failed", e)
        onResult(null)
    }
}
