/*
 * Sends an unfollow request as a JSON POST with a fresh idempotency key and passes the decoded
 * reply to onResult. A blank body, a non-success status, any non-cancellation exception or a JSON
 * null all reach the callback as null. The blank-body check runs before the status check.
 */
package com.seldaro.commerce.feature.follow.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.follow.network.UnfollowRequest
import com.seldaro.core.feature.follow.network.UnfollowResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable

internal suspend fun FollowNetwork.unfollow(
    request: UnfollowRequest,
    onResult: (UnfollowResponse?) -> Unit,
) {
    // Computed before the try, so a failure while building the URL propagates to the caller rather
    // than being reported as null.
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "UNFOLLOW")
    try {
        val response = seldaroClient.request {
            method = HttpMethod.Post
            url(url)
            contentType(ContentType.Application.Json)
            // A new idempotency key for every call.
            header("Idempotency-Key", IdempotencyKey.fresh())
            setBody(request)
        }
        val body = response.bodyAsText()
        // Because this comes first, an error status with no body is logged as a missing payload
        // rather than by its status code.
        if (body.isBlank()) {
            SeldaroLogger.e("FollowNetwork", "unfollow: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("FollowNetwork", "unfollow: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("FollowNetwork", "unfollow: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // Decoding uses the nullable serializer, so the text null yields a null result; invalid
        // JSON is caught below and also yields null.
        onResult(json.decodeFromString(UnfollowResponse.serializer().nullable, body))
    } catch (t: Throwable) {
        // Keeps cancellation from being swallowed as an ordinary failure, which would wrongly
        // invoke onResult(null) on a cancelled coroutine.
        if (t is kotlinx.coroutines.CancellationException) throw t
        SeldaroLogger.e("FollowNetwork", "unfollow failed: " + t.message, t)
        onResult(null)
    }
}
