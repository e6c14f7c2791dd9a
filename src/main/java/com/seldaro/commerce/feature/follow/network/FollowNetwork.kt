package com.seldaro.commerce.feature.follow.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.follow.network.FollowRequest
import com.seldaro.core.feature.follow.network.FollowResponse
import com.seldaro.core.feature.follow.network.GetFollowersRequest
import com.seldaro.core.feature.follow.network.GetFollowersResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Failures reach callers as null through onResult. Only cancellation and endpoint lookup errors
 * escape as exceptions.
 */
internal class FollowNetwork {
    val json: Json = Json

    suspend fun follow(request: FollowRequest?, onResult: (FollowResponse?) -> Unit) {
        coroutineScope {
            // The endpoint is resolved outside the try, so an error here goes to the caller rather
            // than to onResult(null).
            val endpoint = SeldaroConfig.Companion.shared()
                .getRestApiEndPointFor("/api/follow/", "FOLLOW")
            try {
                // A new key is made on every call, so a caller that retries sends a different key
                // each time.
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()
                // A blank body is reported as null before the status check, so an empty error
                // reply never reaches the decoder.
                if (body.isBlank()) {
                    SeldaroLogger.e("FollowNetwork", "follow: null response or payload")
                    onResult(null)
                    return@coroutineScope
                }
                SeldaroLogger.d("FollowNetwork", "follow: success")
                // A non-2xx reply with a body also yields null. Its payload is never decoded.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("FollowNetwork", "follow: HTTP ${response.status.value}")
                    onResult(null)
                    return@coroutineScope
                }
                // A body that fails to decode throws into the catch below and is reported as null.
                onResult(json.decodeFromString<FollowResponse?>(body))
            } catch (e: Throwable) {
                // Cancellation must be rethrown. Otherwise the catch-all below would swallow it,
                // report null and leave the coroutine running as if nothing happened.
                if (e is CancellationException) throw e
                SeldaroLogger.e("FollowNetwork", "follow failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    suspend fun getFollowers(request: GetFollowersRequest?, onResult: (GetFollowersResponse?) -> Unit) {
        coroutineScope {
            val endpoint = SeldaroConfig.Companion.shared()
                .getRestApiEndPointFor("/api/follow/", "GET_FOLLOWERS")
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e("FollowNetwork", "getFollowers: null response or payload")
                    onResult(null)
                    return@coroutineScope
                }
                SeldaroLogger.d("FollowNetwork", "getFollowers: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("FollowNetwork", "getFollowers: HTTP ${response.status.value}")
                    onResult(null)
                    return@coroutineScope
                }
                onResult(json.decodeFromString<GetFollowersResponse?>(body))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("FollowNetwork", "getFollowers failed: ${e.message}", e)
                onResult(null)
            }
        }
    }
}
