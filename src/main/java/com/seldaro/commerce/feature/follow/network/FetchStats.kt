/*
 * Fetches follow statistics for the request and hands the result to a callback. Each call posts
 * the request as JSON with its own idempotency key. The body is then checked for blankness and
 * status before it is decoded. Errors and unusable responses reach the callback as null, while
 * cancellation propagates to the caller.
 */
package com.seldaro.commerce.feature.follow.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.follow.network.GetStatsRequest
import com.seldaro.core.feature.follow.network.GetStatsResponse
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

// Posts the request to the GET_STATS endpoint and reports the decoded response, or null on failure
internal suspend fun FollowNetwork.fetchStats(
    request: GetStatsRequest,
    onResult: (GetStatsResponse?) -> Unit
) {
    // ── baseUrl ──────────────────────────────────────────────────────────
    val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "GET_STATS")

    // The URL is resolved before this try, so a failure there is thrown to the caller instead of
    // being reported through onResult.
    try {
        // ── generate idempotency key ─────────────────────────────────────────
        val idempotencyKey = IdempotencyKey.fresh()

        // ── generate ktor request ────────────────────────────────────────────
        val client = seldaroClient
        // The builder fixes method, URL, JSON content type, idempotency header and body before
        // HttpStatement sends it on the shared client.
        val requestBuilder = HttpRequestBuilder().apply {
            method = HttpMethod.Post
            url(baseUrl)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
            method = HttpMethod.Post
        }

        // ── send request ─────────────────────────────────────────────────────
        val response = HttpStatement(requestBuilder, client).execute()
        val payload = response.bodyAsText()
        // Blank text is rejected first, so an empty error response, for example a 503 with no
        // body, is reported through this message without its status code.
        if (payload.isBlank()) {
            SeldaroLogger.e("FollowNetwork", "getStats: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("FollowNetwork", "getStats: success")

        // A failing status with text, such as 400 with an error message, is logged as HTTP 400 and
        // never decoded. A 2xx body containing only null decodes to a null result.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("FollowNetwork", "getStats: HTTP ${response.status.value}")
            onResult(null)
            return
        }

        // ── deserialize response ─────────────────────────────────────────────
        onResult(json.decodeFromString(GetStatsResponse.serializer().nullable, payload))

    } catch (ex: Throwable) {
        // Rethrowing cancellation keeps coroutine cancellation working. Other throwables,
        // including serialization errors from decoding, are logged with their message and reported
        // as null.
        if (ex is CancellationException) throw ex
        SeldaroLogger.e("FollowNetwork", "getStats failed: ${ex.message}", ex)
        onResult(null)
    }
}
