package com.seldaro.commerce.feature.rating.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.rating.network.CreateRatingRequest
import com.seldaro.core.feature.rating.network.CreateRatingResponse
import com.seldaro.core.feature.rating.network.DeleteRatingRequest
import com.seldaro.core.feature.rating.network.DeleteRatingResponse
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
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Ktor calls for the rating endpoints. Both calls POST JSON to `/api/rating/`
 * with a fresh `Idempotency-Key` header and report the decoded response, or
 * null on any failure, through `onResult`.
 */
class RatingNetwork(val json: Json) {

    suspend fun create(
        request: CreateRatingRequest,
        onResult: (CreateRatingResponse?) -> Unit,
    ) {
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/rating/",
                "CREATE_RATING",
            )
            // A new key is generated on every invocation, so no two calls send the same
            // Idempotency-Key.
            val key = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val raw = response.bodyAsText()
            // A blank body is reported as null before the status is checked, because decoding an
            // empty string would throw.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "create: success")
            // A non-2xx response is reported as null and its body is never decoded, even when it
            // is present.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer makes a JSON literal null decode to a null result instead of
            // throwing.
            onResult(json.decodeFromString(CreateRatingResponse.serializer().nullable, raw))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as create, with the "DELETE_RATING" endpoint key and DeleteRatingResponse.
     */
    suspend fun delete(
        request: DeleteRatingRequest,
        onResult: (DeleteRatingResponse?) -> Unit,
    ) {
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/rating/",
                "DELETE_RATING",
            )
            val key = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val raw = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString(DeleteRatingResponse.serializer().nullable, raw))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    private companion object {
        const val TAG = "RatingNetwork"
    }
}
