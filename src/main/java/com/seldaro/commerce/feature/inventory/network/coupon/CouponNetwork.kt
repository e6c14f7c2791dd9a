/*
 * Sends coupon retrieve, create, update and delete calls as JSON POST requests to endpoints looked
 * up from SeldaroConfig by a shared coupon path and an operation key, then decodes the typed
 * reply. Each operation comes in two forms. The callback form reports a nullable response through
 * onResult and folds every non-cancellation failure into null. The Async form returns a Result
 * whose failures are mostly ApiError values carrying a code and the HTTP status. The callback
 * forms decode with decoder and a nullable serializer, while the Async forms read the body through
 * readCappedResponseBody and decode with the json field and a non-null serializer; calls need no
 * particular order and share no per-request state.
 */
package com.seldaro.commerce.feature.inventory.network.coupon

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.coupon.network.CreateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.CreateCouponResponse
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponResponse
import com.seldaro.core.feature.inventory.coupon.network.UpdateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.UpdateCouponResponse
import com.seldaro.core.feature.inventory.network.DeleteCouponRequest
import com.seldaro.core.feature.inventory.network.DeleteCouponResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

// ─────────────────────────────────────────────────────────────
// MARK: - Network Layer
// ─────────────────────────────────────────────────────────────

class CouponNetwork : BaseNetwork(), ICouponNetwork {

    /**
     * Used only by the four Async methods; the callback methods decode with decoder instead.
     */
    val json: Json = AppJson.json

     /**
      * Posts the request and enters onResult at most once. A blank body gives null whatever the
      * status, and a non-blank 2xx body gives the decoded value. A non-blank non-2xx body gives
      * null after logging, for example a 404 with an error JSON body. Any transport or decode
      * failure also gives null through the catch, and cancellation gives no callback at all.
      */
     override suspend fun retrieve(
        request: RetrieveCouponRequest?,
        onResult: (RetrieveCouponResponse?) -> Unit
    ) {
        // Resolved outside the try, so a failure in this lookup propagates to the caller and
        // onResult is never called.
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(
                "/api/inventory/coupon/",
                "RETRIEVE_PRODUCT_COUPON"
            )
        // Set just before onResult runs, so the catch can tell an error thrown inside the callback
        // from one thrown by the request or by decoding.
        var delivered = false
        try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Read as text first so a blank body can be detected before any decoding is attempted,
            // for every status including an empty 500.
            val resp = response.bodyAsText()
            if (resp.isBlank()) {
                SeldaroLogger.e("CouponNetwork", "retrieve: null response or payload")
                delivered = true
                onResult(null)
            } else {
                SeldaroLogger.d("CouponNetwork", "retrieve: success")
                // The body is decoded only on 2xx; a non-2xx body is dropped, so the callback
                // cannot tell an HTTP error apart from a missing payload.
                val resdata: RetrieveCouponResponse? = when (response.status.isSuccess()) {
                    // The nullable serializer lets a body that is the JSON literal null decode to
                    // null without throwing. Malformed JSON throws here while delivered is still
                    // false, so the catch delivers null.
                    true  -> decoder.decodeFromString(RetrieveCouponResponse.serializer().nullable, resp)
                    false -> {
                        SeldaroLogger.e("CouponNetwork", "retrieve: HTTP ${response.status.value}")
                        null
                    }
                }
                delivered = true
                onResult(resdata)
            }
        } catch (e: Throwable) {
            // Rethrown so that cancelling the calling coroutine is not turned into a null result,
            // and so that an exception from onResult itself does not lead to a second callback.
            if (e is CancellationException || delivered) throw e
            SeldaroLogger.e("CouponNetwork", "retrieve failed: ${e.message}", e)
            // Any other failure completes the callback with null.
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the CREATE_PRODUCT_COUPON key and CreateCouponResponse, with
     * the same at-most-once callback rule.
     */
    override suspend fun create(
        request: CreateCouponRequest?,
        onResult: (CreateCouponResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(
                "/api/inventory/coupon/",
                "CREATE_PRODUCT_COUPON"
            )
        // Guards against a second onResult(null) when the callback itself throws after a
        // successful decode.
        var delivered = false
        try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val resp = response.bodyAsText()
            if (resp.isBlank()) {
                SeldaroLogger.e("CouponNetwork", "create: null response or payload")
                delivered = true
                onResult(null)
            } else {
                SeldaroLogger.d("CouponNetwork", "create: success")
                val resdata: CreateCouponResponse? = when (response.status.isSuccess()) {
                    // A 2xx body of the JSON literal null yields null here, the same as a blank or
                    // non-2xx reply.
                    true  -> decoder.decodeFromString(CreateCouponResponse.serializer().nullable, resp)
                    false -> {
                        SeldaroLogger.e("CouponNetwork", "create: HTTP ${response.status.value}")
                        null
                    }
                }
                delivered = true
                onResult(resdata)
            }
        } catch (e: Throwable) {
            // Cancellation propagates with no callback, so a caller that waits for onResult must
            // also handle coroutine cancellation.
            if (e is CancellationException || delivered) throw e
            SeldaroLogger.e("CouponNetwork", "create failed: ${e.message}", e)
            // Any other failure completes the callback with null.
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the UPDATE_PRODUCT_COUPON key and UpdateCouponResponse; the
     * endpoint lookup sits outside the try here as well.
     */
    override suspend fun update(
        request: UpdateCouponRequest?,
        onResult: (UpdateCouponResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(
                "/api/inventory/coupon/",
                "UPDATE_PRODUCT_COUPON"
            )
        var delivered = false
        try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val resp = response.bodyAsText()
            if (resp.isBlank()) {
                SeldaroLogger.e("CouponNetwork", "update: null response or payload")
                delivered = true
                onResult(null)
            } else {
                SeldaroLogger.d("CouponNetwork", "update: success")
                // A non-2xx reply, for example 409 with a JSON error body, ends as onResult(null),
                // with only the logged status to tell it apart.
                val resdata: UpdateCouponResponse? = when (response.status.isSuccess()) {
                    true  -> decoder.decodeFromString(UpdateCouponResponse.serializer().nullable, resp)
                    false -> {
                        SeldaroLogger.e("CouponNetwork", "update: HTTP ${response.status.value}")
                        null
                    }
                }
                delivered = true
                onResult(resdata)
            }
        } catch (e: Throwable) {
            // A throw from onResult after delivered is set reaches the caller instead of a second
            // call with null.
            if (e is CancellationException || delivered) throw e
            SeldaroLogger.e("CouponNetwork", "update failed: ${e.message}", e)
            // Any other failure completes the callback with null.
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the DELETE_PRODUCT_COUPON key and DeleteCouponResponse.
     */
    override suspend fun delete(
        request: DeleteCouponRequest?,
        onResult: (DeleteCouponResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(
                "/api/inventory/coupon/",
                "DELETE_PRODUCT_COUPON"
            )
        var delivered = false
        try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val resp = response.bodyAsText()
            if (resp.isBlank()) {
                SeldaroLogger.e("CouponNetwork", "delete: null response or payload")
                delivered = true
                onResult(null)
            } else {
                SeldaroLogger.d("CouponNetwork", "delete: success")
                val resdata: DeleteCouponResponse? = when (response.status.isSuccess()) {
                    // A decode failure here is caught below with delivered still false, so
                    // onResult receives null exactly once.
                    true  -> decoder.decodeFromString(DeleteCouponResponse.serializer().nullable, resp)
                    false -> {
                        SeldaroLogger.e("CouponNetwork", "delete: HTTP ${response.status.value}")
                        null
                    }
                }
                delivered = true
                onResult(resdata)
            }
        } catch (e: Throwable) {
            // Both cancellation and a failure inside onResult escape to the caller; every other
            // failure falls through to the single null callback.
            if (e is CancellationException || delivered) throw e
            SeldaroLogger.e("CouponNetwork", "delete failed: ${e.message}", e)
            // Any other failure completes the callback with null.
            onResult(null)
        }
    }

    /**
     * Returns Result.success only when the status is 2xx and the body is non-blank and decodes to
     * a non-null RetrieveCouponResponse. Every other outcome becomes Result.failure, mostly
     * holding an ApiError, while cancellation is rethrown.
     */
    suspend fun retrieveAsync(request: RetrieveCouponRequest?): Result<RetrieveCouponResponse> {
        val tag = "CouponNetwork"; val op = "retrieve"
        return try {
            val client = seldaroClient
            // Unlike the callback form, the lookup sits inside the try, so a failure here comes
            // back through the Throwable branch as a network_error Result instead of being thrown.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/coupon/",
                "RETRIEVE_PRODUCT_COUPON"
            )
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint); contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Captured before the body is read, so each ApiError built below carries the HTTP
            // code; for example, a 204 with a blank body yields Server("empty_response", ...,
            // 204).
            val status = response.status.value
            // A failed body read is returned as is.
            val resp = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                // A blank body is an error only on 2xx; a blank non-2xx body still goes to
                // apiErrorForErrorBody as an empty string.
                if (resp.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                }
                try {
                    // The non-null serializer makes a body that is the JSON literal null throw
                    // here and become decode_error, whereas the callback retrieve turns such a
                    // body into null.
                    val decoded = json.decodeFromString(RetrieveCouponResponse.serializer(), resp)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e // never swallow coroutine cancellation — keeps structured concurrency intact
                } catch (e: Exception) {
                    // Catching around the decode alone keeps the real status in the error, so a
                    // 200 with body "oops" gives Server("decode_error", ..., 200) rather than the
                    // outer network_error.
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                }
            } else {
                SeldaroLogger.e(tag, "$op: HTTP error (${status})")
                // Non-2xx replies are handed to the shared helper with the status and the body as
                // read, and no decoding is attempted here.
                Result.failure(apiErrorForErrorBody(status, resp))
            }
        } catch (e: CancellationException) {
            throw e // never swallow coroutine cancellation — keeps structured concurrency intact
        } catch (e: ResponseException) {
            // Map Ktor's response exception to an ApiError.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Checked ahead of the IOException and Throwable branches, so a timeout is reported as
            // ApiError.Timeout rather than as a network error.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            // I/O failures get the network_error code, with the exception kept as the cause.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Catch-all for anything not matched above. The message falls back to fixed text when
            // the exception has none.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
    /**
     * Same pipeline as retrieveAsync, using CREATE_PRODUCT_COUPON and CreateCouponResponse;
     * success requires a 2xx status with a non-blank body that decodes to a non-null value.
     */
    suspend fun createAsync(request: CreateCouponRequest?): Result<CreateCouponResponse> {
        val tag = "CouponNetwork"; val op = "create"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/coupon/",
                "CREATE_PRODUCT_COUPON"
            )
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint); contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            // A failed body read is returned as is.
            val resp = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                if (resp.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    // For example, a 201 with a blank body ends here as Server("empty_response",
                    // ..., 201) and never reaches the decoder.
                    return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                }
                try {
                    val decoded = json.decodeFromString(CreateCouponResponse.serializer(), resp)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e // never swallow coroutine cancellation — keeps structured concurrency intact
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                }
            } else {
                SeldaroLogger.e(tag, "$op: HTTP error (${status})")
                Result.failure(apiErrorForErrorBody(status, resp))
            }
        } catch (e: CancellationException) {
            // Cancellation thrown by the request or by the body read leaves without being wrapped
            // in a Result.
            throw e // never swallow coroutine cancellation — keeps structured concurrency intact
        } catch (e: ResponseException) {
            // Map Ktor's response exception to an ApiError.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
    /**
     * Same pipeline as retrieveAsync, using UPDATE_PRODUCT_COUPON and UpdateCouponResponse.
     */
    suspend fun updateAsync(request: UpdateCouponRequest?): Result<UpdateCouponResponse> {
        val tag = "CouponNetwork"; val op = "update"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/coupon/",
                "UPDATE_PRODUCT_COUPON"
            )
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint); contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            // A failed body read is returned as is.
            val resp = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                if (resp.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                }
                try {
                    val decoded = json.decodeFromString(UpdateCouponResponse.serializer(), resp)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e // never swallow coroutine cancellation — keeps structured concurrency intact
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    // The exception message is placed into the ApiError text, and the HTTP status
                    // is kept alongside it.
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                }
            } else {
                SeldaroLogger.e(tag, "$op: HTTP error (${status})")
                // Whatever apiErrorForErrorBody builds from the status and body becomes the
                // failure unchanged.
                Result.failure(apiErrorForErrorBody(status, resp))
            }
        } catch (e: CancellationException) {
            throw e // never swallow coroutine cancellation — keeps structured concurrency intact
        } catch (e: ResponseException) {
            // Map Ktor's response exception to an ApiError.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
    /**
     * Same pipeline as retrieveAsync, using DELETE_PRODUCT_COUPON and DeleteCouponResponse; a
     * delete that answers 2xx with an empty body is reported as a failure, not a success.
     */
    suspend fun deleteAsync(request: DeleteCouponRequest?): Result<DeleteCouponResponse> {
        val tag = "CouponNetwork"; val op = "delete"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/coupon/",
                "DELETE_PRODUCT_COUPON"
            )
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint); contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            // A failed body read is returned as is.
            val resp = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                // A 2xx with only whitespace in the body counts as blank as well, because isBlank
                // ignores whitespace.
                if (resp.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                }
                try {
                    val decoded = json.decodeFromString(DeleteCouponResponse.serializer(), resp)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e // never swallow coroutine cancellation — keeps structured concurrency intact
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                }
            } else {
                SeldaroLogger.e(tag, "$op: HTTP error (${status})")
                // For example, a 404 with a JSON error body ends as the failure built by
                // apiErrorForErrorBody(404, body).
                Result.failure(apiErrorForErrorBody(status, resp))
            }
        } catch (e: CancellationException) {
            throw e // never swallow coroutine cancellation — keeps structured concurrency intact
        } catch (e: ResponseException) {
            // Map Ktor's response exception to an ApiError.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // When the timeout exception has no message, the Timeout error still gets the fixed
            // text.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Returns whatever instance the Koin container supplies for CouponNetwork; Koin must be
         * started with a definition for this type, otherwise get throws.
         */
        fun shared(): CouponNetwork = KoinPlatform.getKoin().get<CouponNetwork>()
    }
}
