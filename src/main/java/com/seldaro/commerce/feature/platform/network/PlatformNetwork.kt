/*
 * Calls the two platform endpoints, "retrieve" for the list and "find" for one platform by id,
 * each in two styles. The callback methods launch on a private supervisor scope and report every
 * failure as a null result. The suspending methods return a Result whose failures are typed
 * ApiError values. Every call is a JSON POST to a URL built by url from the action name, with a
 * fresh Idempotency-Key header. All four paths rethrow CancellationException so coroutine
 * cancellation is not turned into an ordinary failure.
 */
package com.seldaro.commerce.feature.platform.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.platform.network.PlatformListResponse
import com.seldaro.core.feature.platform.network.PlatformResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdRequest
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Network calls for the platform endpoints. [find] POSTs an [IdRequest] as a JSON body and reads
 * the platform by its id.
 */
internal class PlatformNetwork : IPlatformNetwork {

    companion object {
        /**
         * Log tag used by the suspending methods; the callback methods pass the same text as a
         * literal.
         */
        private const val TAG = "PlatformNetwork"

        /** Resolves the shared instance from the Koin root scope. */
        fun shared(): PlatformNetwork =
            KoinPlatform.getKoin().get()
    }

    // Shared JSON used to encode requests and decode responses.
    internal val json: Json = AppJson.json

    /**
     * Only the action names "retrieve" and "find" are passed in this class; SeldaroConfig combines
     * each with the "/api/platform/" prefix.
     */
    internal fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor(api = "/api/platform/", name = action)

    // Callback-based call that retrieves the platform list.
    override fun retrieve(onResult: (PlatformListResponse?) -> Unit) {
        // Drive a coroutine instead of blocking HTTP work directly.
        scope.launch {
            // The try covers the request, the read and the decode, so any failure ends in
            // onResult(null) instead of reaching the scope's exception handler.
            try {
                // A new key is made on every invocation, so a caller that calls retrieve again
                // sends a request with a different key.
                val idempotencyKey = IdempotencyKey.fresh()
                val resp = seldaroClient.post(url("retrieve")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    // retrieve takes no arguments, so the body is an empty JSON object.
                    setBody("{}")
                }
                // Bridge suspend result back to callback-based API.
                val responseBody: String = resp.bodyAsText()
                // The blank check runs before the status check. A non-2xx response with an empty
                // body is therefore logged as an empty payload, and the caller gets null either
                // way.
                if (responseBody.isBlank()) {
                    SeldaroLogger.e( "PlatformNetwork", "retrieve: null response or payload")
                    onResult.invoke(null)
                    return@launch
                }

                SeldaroLogger.d("PlatformNetwork", "retrieve: success")
                // A non-2xx status yields null even when the body has content; the error body is
                // not parsed.
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("PlatformNetwork", "retrieve: HTTP ${resp.status.value}")
                    onResult.invoke(null)
                    return@launch
                }
                // Decode the payload into the nullable typed response model.
                onResult.invoke(json.decodeFromString<PlatformListResponse?>(responseBody))
            } catch (e: Throwable) {
                // Without this rethrow, cancelling the scope would be swallowed and the callback
                // would still receive null.
                if (e is CancellationException) throw e

                SeldaroLogger.e("PlatformNetwork", "retrieve failed: ${e.message}", e)
                onResult.invoke(null)
            }
        }
    }

    /**
     * Follows the same steps as retrieve; only the request body (an IdRequest carrying id) and the
     * decoded type differ.
     */
    override fun find(id: String, onResult: (PlatformResponse?) -> Unit) {
        scope.launch {
            try {
                val requestBody = IdRequest(id = id)
                val idempotencyKey = IdempotencyKey.fresh()
                val resp = seldaroClient.post(url("find")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    // Encoding with the explicit IdRequest serializer happens inside the try, so a
                    // serialization failure also reaches the caller as null.
                    setBody(json.encodeToString(IdRequest.serializer(), requestBody))
                }

                // Decode successful transport response and fall back to null on failure.
                val responseBody: String = resp.bodyAsText()
                if (responseBody.isBlank()) {
                    SeldaroLogger.e("PlatformNetwork", "find: null response or payload")
                    onResult.invoke(null)
                    return@launch
                }

                SeldaroLogger.d("PlatformNetwork", "find: success")
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("PlatformNetwork", "find: HTTP ${resp.status.value}")
                    onResult.invoke(null)
                    return@launch
                }
                // Reuse a shared Json configuration for all typed endpoint decoding.
                // Decode the payload into the nullable typed response model.
                onResult.invoke(json.decodeFromString<PlatformResponse?>(responseBody))
            } catch (throwable: Throwable) {
                // Rethrown for the same reason as in retrieve, before the error is logged and null
                // is delivered.
                if (throwable is CancellationException) throw throwable
                // Preserve the underlying exception when request execution fails.
                SeldaroLogger.e("PlatformNetwork", "find failed: ${throwable.message}", throwable);
                // Return null so the caller does not receive an incomplete response.
                onResult(null)
            }
        }
    }

    /**
     * Suspending counterpart of [retrieve] with [ApiError]-typed failures. Returns failure on
     * transport/decode errors, timeouts, blank bodies and non-2xx HTTP statuses.
     */
    suspend fun retrieveAsync(): Result<PlatformListResponse> {
        // The same string names the URL action and prefixes every log line.
        val endpoint = "retrieve"
        // The key is created before the try, so it is fixed for this call.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse =
                seldaroClient.post(url(endpoint)) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody("{}")
                }

            val status = response.status.value
            // readCappedResponseBody yields a Result. On failure, the non-local return passes its
            // error straight out and skips the status, blank and decode checks.
            val responseBody: String = readCappedResponseBody(response, TAG, endpoint)
                .getOrElse { return Result.failure(it) }

            // Status is checked before blankness, so a 500 with an empty body becomes
            // apiErrorForErrorBody(500, "") rather than empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$endpoint: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "$endpoint: blank response body")
                // Reached only for a 2xx blank body; for example, a 204 with no content becomes
                // Server("empty_response", …, 204).
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }

            // This inner try keeps decode errors apart from transport errors. A 2xx body that
            // fails to parse becomes a Server decode_error that keeps the HTTP status, not a
            // Network error.
            try {
                val result = json.decodeFromString<PlatformListResponse>(responseBody)
                SeldaroLogger.d(TAG, "$endpoint: success")
                Result.success(result)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(TAG, "$endpoint: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", status))
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: ResponseException) {
            Result.failure(apiErrorForResponseException(failure, TAG, endpoint))
        } catch (failure: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$endpoint timed out: ${failure.message}", failure)
            Result.failure(ApiError.Timeout(message = failure.message ?: "Request timed out", cause = failure))
        } catch (failure: IOException) {
            SeldaroLogger.e(TAG, "$endpoint I/O error: ${failure.message}", failure)
            Result.failure(ApiError.Network("network_error", failure.message ?: "Network I/O error", failure))
        } catch (failure: Throwable) {
            SeldaroLogger.e(TAG, "$endpoint failed: ${failure.message}", failure)
            Result.failure(ApiError.Network("network_error", failure.message ?: "Network request failed", failure))
        }
    }

    /**
     * Suspending counterpart of [find] with [ApiError]-typed failures. Returns failure on
     * transport/decode errors, timeouts, blank bodies and non-2xx HTTP statuses.
     */
    internal suspend fun findAsync(id: String): Result<PlatformResponse> {
        // Mirrors retrieveAsync step for step. Only the IdRequest body and the PlatformResponse
        // decode target differ.
        val endpoint = "find"
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The request body is built inside the try, so encoding failures map to a Network
            // failure through the final Throwable clause.
            val requestBody = IdRequest(id = id)
            val response: HttpResponse =
                seldaroClient.post(url(endpoint)) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(IdRequest.serializer(), requestBody))
                }

            val status = response.status.value
            // Same capped read as retrieveAsync: a read failure returns immediately with the
            // helper's error.
            val responseBody: String = readCappedResponseBody(response, TAG, endpoint)
                .getOrElse { return Result.failure(it) }

            // As in retrieveAsync, any non-2xx status wins over a blank body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$endpoint: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "$endpoint: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }

            try {
                // Decoded as non-null, so a literal null body fails here and becomes a
                // decode_error.
                val result = json.decodeFromString<PlatformResponse>(responseBody)
                SeldaroLogger.d(TAG, "$endpoint: success")
                Result.success(result)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(TAG, "$endpoint: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", status))
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: ResponseException) {
            Result.failure(apiErrorForResponseException(failure, TAG, endpoint))
        } catch (failure: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$endpoint timed out: ${failure.message}", failure)
            Result.failure(ApiError.Timeout(message = failure.message ?: "Request timed out", cause = failure))
        } catch (failure: IOException) {
            SeldaroLogger.e(TAG, "$endpoint I/O error: ${failure.message}", failure)
            Result.failure(ApiError.Network("network_error", failure.message ?: "Network I/O error", failure))
        } catch (failure: Throwable) {
            SeldaroLogger.e(TAG, "$endpoint failed: ${failure.message}", failure)
            Result.failure(ApiError.Network("network_error", failure.message ?: "Network request failed", failure))
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Dispatchers.Default means
     * callbacks run on a background thread, not the caller's. The handler logs anything that
     * escapes a launch.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PlatformNetwork")
    )
}
