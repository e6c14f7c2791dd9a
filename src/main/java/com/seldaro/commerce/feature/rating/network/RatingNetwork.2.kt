package com.seldaro.commerce.feature.rating.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.rating.network.UpdateRatingRequest
import com.seldaro.core.feature.rating.network.UpdateRatingResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

/**
 * Network layer for the Rating feature.
 *
 * Uses the shared [seldaroClient].
 * Transport errors, blank bodies and non-2xx responses are logged and surfaced as `null` via [onResult].
 */
class RatingNetwork {

    /**
     * onResult is called exactly once on every path except cancellation, and gets null for any
     * failure.
     */
    suspend fun update(
        onResult: (UpdateRatingResponse?) -> Unit,
        request: UpdateRatingRequest
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "UPDATE_RATING")
        try {
            // Each request carries a fresh Idempotency-Key.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val root = response.bodyAsText()

            // Checked before the status, so an error response with a blank body is logged as a
            // null payload rather than by its HTTP code.
            if (root.isBlank()) {
                SeldaroLogger.e("RatingNetwork", "update: null response or payload")
                onResult(null)
                return
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("RatingNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            SeldaroLogger.d("RatingNetwork", "update: success")

            // The nullable serializer lets a literal JSON null body pass through as null; a body
            // that fails to decode throws and is reported as null below.
            onResult(json.decodeFromString(UpdateRatingResponse.serializer().nullable, root))
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation propagates to the caller instead of being logged
            // and turned into a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("RatingNetwork", "update failed: ${e.message}", e)
            onResult(null)
        }
    }
}
