/*
 * Sends product bundle retrieve, create, update and delete requests as JSON POSTs and turns the
 * replies into typed responses. Each operation has two forms: a callback form that hands the
 * decoded response, or null on any failure, to onResult, and an Async form that returns a Result
 * whose failures are ApiError values. Every call resolves its endpoint from SeldaroConfig using
 * the same base path plus an operation key, sends a new Idempotency-Key header, and decodes
 * through the shared json instance. Both forms rethrow CancellationException so that cancelling
 * the calling coroutine is not reported as an ordinary failure.
 */
package com.seldaro.commerce.feature.bundle.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.bundle.network.CreateProductBundleRequest
import com.seldaro.core.feature.bundle.network.CreateProductBundleResponse
import com.seldaro.core.feature.bundle.network.DeleteProductBundleRequest
import com.seldaro.core.feature.bundle.network.DeleteProductBundleResponse
import com.seldaro.core.feature.bundle.network.RetrieveProductBundleRequest
import com.seldaro.core.feature.bundle.network.RetrieveProductBundleResponse
import com.seldaro.core.feature.bundle.network.UpdateProductBundleRequest
import com.seldaro.core.feature.bundle.network.UpdateProductBundleResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Only the four callback methods override IProductBundleNetwork; the Async methods carry no
 * override, so callers need this concrete type to reach them.
 */
class ProductBundleNetwork : IProductBundleNetwork {

    /**
     * Every decode in this class goes through this instance, so its configuration decides how a
     * response body maps onto the response types.
     */
    val json: Json = AppJson.json

    companion object {
        /**
         * Used as the log tag for every log line in both the callback and Async methods.
         */
        private const val TAG = "ProductBundleNetwork"
        /**
         * Resolves the instance from the global Koin container, so it works only after a module
         * that defines ProductBundleNetwork has been loaded; otherwise Koin throws.
         */
        fun shared(): ProductBundleNetwork = KoinPlatform.getKoin().get<ProductBundleNetwork>()
    }

    /**
     * Reports through onResult instead of returning a value, and null covers every failure: a
     * blank body, a non-2xx status, a decode error or a transport exception, so a caller cannot
     * tell these apart.
     */
    override suspend fun retrieve(
        request: RetrieveProductBundleRequest,
        onResult: (RetrieveProductBundleResponse?) -> Unit,
    ) {
        // The lookup sits outside the try, so an exception thrown while resolving the endpoint
        // reaches the caller rather than producing onResult(null).
        val endPoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/store/bundle/", "RETRIEVE_BUNDLE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            // The request object is handed to the client through setBody with a JSON content type,
            // and the header carries the key obtained just above.
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Reads the whole body as text with no size limit, unlike the Async methods, which go
            // through readCappedResponseBody.
            val responseBody = response.bodyAsText()
            // The blank check runs before the status check, so an error status with an empty body,
            // such as a 500 with no content, is logged as a missing payload rather than as an HTTP
            // error.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "retrieve: success")
            // For a non-2xx reply that has a body, the body is dropped; a 404 carrying an error
            // JSON still yields only null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decodes into the nullable type, so a body that is the JSON literal null decodes to
            // null and is passed on like any other failure.
            onResult(json.decodeFromString<RetrieveProductBundleResponse?>(responseBody))
        } catch (e: Throwable) {
            // Cancellation is rethrown before the generic handling so that a cancelled coroutine
            // stops here instead of calling onResult(null).
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Follows the same steps as retrieve: same base path, CREATE_BUNDLE key, blank check, then
     * status check, then nullable decode, with null for every failure.
     */
    override suspend fun create(
        request: CreateProductBundleRequest,
        onResult: (CreateProductBundleResponse?) -> Unit,
    ) {
        // As in retrieve, an exception from this endpoint lookup escapes to the caller, because
        // the lookup happens before the try.
        val endPoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/store/bundle/", "CREATE_BUNDLE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseBody = response.bodyAsText()
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<CreateProductBundleResponse?>(responseBody))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Mirrors retrieve with the UPDATE_BUNDLE key and UpdateProductBundleResponse; blank and
     * non-2xx replies both yield null before any decode is attempted.
     */
    override suspend fun update(
        request: UpdateProductBundleRequest,
        onResult: (UpdateProductBundleResponse?) -> Unit,
    ) {
        val endPoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/store/bundle/", "UPDATE_BUNDLE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseBody = response.bodyAsText()
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<UpdateProductBundleResponse?>(responseBody))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Mirrors retrieve with the DELETE_BUNDLE key; the delete is sent as a POST with a JSON body,
     * like every other operation here.
     */
    override suspend fun delete(
        request: DeleteProductBundleRequest,
        onResult: (DeleteProductBundleResponse?) -> Unit,
    ) {
        val endPoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/store/bundle/", "DELETE_BUNDLE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The same uncapped read as the other callback methods; an empty or whitespace-only
            // body ends the call with null.
            val responseBody = response.bodyAsText()
            if (responseBody.isBlank()) {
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
            onResult(json.decodeFromString<DeleteProductBundleResponse?>(responseBody))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Returns Result instead of using a callback. The steps run in a fixed order: read a capped
     * body, map a non-2xx status from that body, reject a blank 2xx body, then decode. Each
     * failure becomes a distinct ApiError. The request is nullable and is passed to setBody as it
     * is.
     */
    suspend fun retrieveAsync(request: RetrieveProductBundleRequest?): Result<RetrieveProductBundleResponse> {
        // The key is obtained once, before the try, and sent with this single attempt.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = TAG
        val operation = "retrieve"
        try {
            val client = seldaroClient
            // Unlike the callback methods, the endpoint lookup is inside the try, so a failure
            // here ends in the final Throwable branch as a network_error.
            val endPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/store/bundle/", "RETRIEVE_BUNDLE")
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The helper returns a Result, and its failure is passed through unchanged, so a body
            // that cannot be read ends the call before the status is inspected.
            val bodyResult = readCappedResponseBody(response, logTag, operation)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            // This cannot throw, because a failed bodyResult has already returned on the line
            // above.
            val responseBody = bodyResult.getOrThrow()

            // Error statuses are mapped from their body before any decoding is attempted.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }
            // A 2xx reply with a blank body fails with empty_response and keeps the status; a 204
            // with no content, for example, yields ApiError.Server with status 204.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decodes into the non-nullable type, so a 2xx body that is the literal null fails
            // here as decode_error instead of producing a null success.
            return try {
                val decoded = json.decodeFromString<RetrieveProductBundleResponse>(responseBody)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException raised by the client is mapped by the shared helper, which
            // receives the tag and operation name; the other branches log for themselves here.
            return Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // This clause must stay ahead of the IOException clause, because Ktor's
            // HttpRequestTimeoutException is an IOException subtype and would otherwise be
            // reported as network_error instead of Timeout.
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Any other I/O failure while sending or receiving becomes a network_error, using the
            // exception message when it has one.
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // This is the catch-all for everything not matched above, including failures from the
            // endpoint lookup; decode errors never reach it, because the inner try already handles
            // them.
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Identical in flow to retrieveAsync, differing only in the CREATE_BUNDLE key and
     * CreateProductBundleResponse; the same order of body read, status mapping, blank check and
     * decode applies.
     */
    suspend fun createAsync(request: CreateProductBundleRequest?): Result<CreateProductBundleResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = TAG
        val operation = "create"
        try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/store/bundle/", "CREATE_BUNDLE")
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, logTag, operation)
            // As in retrieveAsync, a failure to read the capped body is returned before the status
            // code is looked at.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val responseBody = bodyResult.getOrThrow()

            // Error statuses are mapped from their body before any decoding is attempted.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }
            // A 2xx reply with a blank body fails as empty_response carrying the status, instead
            // of being decoded.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                val decoded = json.decodeFromString<CreateProductBundleResponse>(responseBody)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // As in retrieveAsync, the timeout clause must come before IOException so that
            // timeouts keep their own ApiError.Timeout category.
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same flow as retrieveAsync with the UPDATE_BUNDLE key; a non-2xx status is mapped from its
     * body by apiErrorForErrorBody and never decoded as UpdateProductBundleResponse.
     */
    suspend fun updateAsync(request: UpdateProductBundleRequest?): Result<UpdateProductBundleResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = TAG
        val operation = "update"
        try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/store/bundle/", "UPDATE_BUNDLE")
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, logTag, operation)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val responseBody = bodyResult.getOrThrow()

            // Error statuses are mapped from their body before any decoding is attempted.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }
            if (responseBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // A 2xx body that does not match UpdateProductBundleResponse becomes a decode_error
            // that keeps the status and the decoder's message.
            return try {
                val decoded = json.decodeFromString<UpdateProductBundleResponse>(responseBody)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same flow as retrieveAsync with the DELETE_BUNDLE key, and the result is a Result of
     * DeleteProductBundleResponse.
     */
    suspend fun deleteAsync(request: DeleteProductBundleRequest?): Result<DeleteProductBundleResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = TAG
        val operation = "delete"
        try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/store/bundle/", "DELETE_BUNDLE")
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, logTag, operation)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val responseBody = bodyResult.getOrThrow()

            // Error statuses are mapped from their body before any decoding is attempted.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                // An error status keeps its body, so the mapping can use the server's error
                // payload, for example a 409 body describing a conflict.
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }
            if (responseBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                val decoded = json.decodeFromString<DeleteProductBundleResponse>(responseBody)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the ResponseException and Throwable clauses, which
            // would otherwise catch it and turn it into a failure.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            // Anything that reaches this point is reported as network_error, even when the error
            // is not related to the network.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
