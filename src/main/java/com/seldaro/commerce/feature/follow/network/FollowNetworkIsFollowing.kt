/*
 * Sends an is-following query as a JSON POST and passes the decoded reply to onResult. The call
 * passes null instead when the body is blank, the status is not a success, an exception is thrown,
 * or the body is a JSON null. The reply text is read first, then the status is checked, and only
 * then is the text decoded.
 */
package com.seldaro.commerce.feature.follow.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.follow.network.IsFollowingRequest
import com.seldaro.core.feature.follow.network.IsFollowingResponse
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

internal suspend fun FollowNetwork.isFollowing(
    request: IsFollowingRequest,
    onResult: (IsFollowingResponse?) -> Unit,
) {
    // Resolved outside the try, so an exception thrown here reaches the caller instead of turning
    // into onResult(null).
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "IS_FOLLOWING")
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
        // Checked before the status. For example, a 500 with an empty body is logged as a missing
        // payload, while a 404 with text is logged as HTTP 404.
        if (body.isBlank()) {
            SeldaroLogger.e("FollowNetwork", "isFollowing: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("FollowNetwork", "isFollowing: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("FollowNetwork", "isFollowing: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer maps a literal null body to onResult(null); malformed JSON
        // throws into the catch below.
        onResult(json.decodeFromString(IsFollowingResponse.serializer().nullable, body))
    } catch (t: Throwable) {
        // Rethrown so coroutine cancellation still propagates; without this line a cancelled call
        // would be logged and reported as null.
        if (t is kotlinx.coroutines.CancellationException) throw t
        SeldaroLogger.e("FollowNetwork", "isFollowing failed: " + t.message, t)
        onResult(null)
    }
}
