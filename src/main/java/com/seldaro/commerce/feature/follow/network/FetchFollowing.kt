/*
 * Posts a request for follow statistics to a configured REST endpoint and hands the outcome to a
 * callback rather than returning it. The request is sent as JSON with an idempotency header
 * generated on each call. The body is read as text, checked for content and status, then decoded.
 * Inside the try every failure ends in onResult(null), while cancellation is rethrown.
 */
package com.seldaro.commerce.feature.follow.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.follow.network.GetFollowingRequest
import com.seldaro.core.feature.follow.network.GetFollowingResponse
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

// Posts the request to the GET_FOLLOWING endpoint and reports the decoded response, or null on failure
internal suspend fun FollowNetwork.fetchFollowing(
    request: GetFollowingRequest,
    onResult: (GetFollowingResponse?) -> Unit
) {
    // ── baseUrl ──────────────────────────────────────────────────────────
    val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "GET_FOLLOWING")

    // The endpoint lookup sits outside this try, so an exception from it reaches the caller and
    // onResult is not invoked.
    try {
        // ── generate idempotency key ─────────────────────────────────────────
        val idempotencyKey = IdempotencyKey.fresh()

        // ── generate ktor request ────────────────────────────────────────────
        val client = seldaroClient
        // The request object is passed to setBody as is, so producing JSON from it relies on the
        // client being set up to serialize bodies of this content type.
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
        // The body is checked before the status, so an error response with an empty body, such as
        // a 404 with no text, logs this blank-payload message and not its status code.
        if (payload.isBlank()) {
            SeldaroLogger.e("FollowNetwork", "getFollowing: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("FollowNetwork", "getFollowing: success")

        // A non-2xx status with a body, for example 500 with an error page, is logged with its
        // code and reported as null without decoding. On success the nullable serializer turns a
        // body of just null into a null result, which looks the same to the callback as a failure.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("FollowNetwork", "getFollowing: HTTP ${response.status.value}")
            onResult(null)
            return
        }

        // ── deserialize response ─────────────────────────────────────────────
        onResult(json.decodeFromString(GetFollowingResponse.serializer().nullable, payload))

    } catch (ex: Throwable) {
        // Cancellation is rethrown so the coroutine stops. Any other error, including a body that
        // fails to decode, is logged and reported as null.
        if (ex is CancellationException) throw ex
        SeldaroLogger.e("FollowNetwork", "getFollowing failed: ${ex.message}", ex)
        onResult(null)
    }
}
