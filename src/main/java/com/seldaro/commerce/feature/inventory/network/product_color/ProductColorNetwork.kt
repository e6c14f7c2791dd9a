/*
 * Sends POST requests with a JSON body to the product color REST endpoint for four operations
 * (retrieve, create, update, delete), each offered in two styles. The callback methods report
 * every failure as a null passed to onResult. The Async methods return a Result whose failure is
 * an ApiError. Every method resolves its URL through SeldaroConfig from the same
 * "/api/inventory/color/" path plus a per-operation key, sends through the shared seldaroClient,
 * and decodes the reply into that operation's response type. The callback methods decode with
 * decoder and the Async methods with the json property. No call order is required between methods.
 */
package com.seldaro.commerce.feature.inventory.network.product_color

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.color.network.CreateColorRequest
import com.seldaro.core.feature.inventory.color.network.CreateColorResponse
import com.seldaro.core.feature.inventory.color.network.RetrieveProductColorRequest
import com.seldaro.core.feature.inventory.color.network.RetrieveProductColorResponse
import com.seldaro.core.feature.inventory.color.network.UpdateColorRequest
import com.seldaro.core.feature.inventory.color.network.UpdateColorResponse
import com.seldaro.core.feature.inventory.network.DeleteColorRequest
import com.seldaro.core.feature.inventory.network.DeleteColorResponse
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json

/**
 * Only the four callback methods are overrides of IProductColorNetwork. The Async methods are not
 * overrides, so callers must hold a ProductColorNetwork rather than the interface to reach them.
 */
class ProductColorNetwork: BaseNetwork(), IProductColorNetwork {

    /**
     * The endpoint is resolved outside the try, so an exception from SeldaroConfig propagates to
     * the caller with no callback. Everything after it is caught: a blank body, a non-2xx status,
     * or any transport or decode error ends in onResult(null), and only a decoded body reaches
     * onResult with a value.
     */
    override suspend fun retrieve(request: RetrieveProductColorRequest, onResult: (RetrieveProductColorResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/color/", "RETRIEVE_PRODUCT_COLOR")
        // Set just before the success callback. An exception thrown by the caller's own onResult
        // code is then rethrown instead of being logged as a request failure and followed by a
        // second onResult(null).
        var delivered = false
        try {
            val client = seldaroClient
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Reads the whole body as text with no size cap, unlike the readCappedResponseBody
            // call in the Async methods.
            val body = response.bodyAsText()
            // The blank check runs before the status check. A 500 with an empty body is therefore
            // logged as a missing payload rather than as an HTTP error, though the caller sees
            // null in both cases.
            if (body.isBlank()) {
                SeldaroLogger.e("ProductColorNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductColorNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductColorNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decodes to a nullable type, so a body that is the JSON literal null yields null
            // here. The caller cannot tell that apart from a failure.
            val decoded = decoder.decodeFromString<RetrieveProductColorResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e("ProductColorNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the CREATE_PRODUCT_COLOR key and decoding a nullable
     * CreateColorResponse. A thrown onResult is rethrown only on the success path, as guarded by
     * delivered.
     */
    override suspend fun create(request: CreateColorRequest, onResult: (CreateColorResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/color/", "CREATE_PRODUCT_COLOR")
        var delivered = false
        try {
            val client = seldaroClient
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductColorNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductColorNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductColorNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString<CreateColorResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e("ProductColorNetwork", "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the UPDATE_PRODUCT_COLOR key and decoding a nullable
     * UpdateColorResponse.
     */
    override suspend fun update(request: UpdateColorRequest, onResult: (UpdateColorResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/color/", "UPDATE_PRODUCT_COLOR")
        var delivered = false
        try {
            val client = seldaroClient
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductColorNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductColorNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductColorNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString<UpdateColorResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e("ProductColorNetwork", "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the DELETE_PRODUCT_COLOR key and decoding a nullable
     * DeleteColorResponse. The request still goes out as a POST, not an HTTP DELETE.
     */
    override suspend fun delete(request: DeleteColorRequest, onResult: (DeleteColorResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/color/", "DELETE_PRODUCT_COLOR")
        var delivered = false
        try {
            val client = seldaroClient
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductColorNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductColorNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductColorNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString<DeleteColorResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e("ProductColorNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    // Async variants: same POST as the callback methods, but failures come back as a typed ApiError
    // inside the Result instead of a null callback.

    val json: Json = AppJson.json

    /**
     * Result variant. A body-read failure is returned as readCappedResponseBody produced it. A
     * non-2xx status maps through apiErrorForErrorBody, a blank 2xx body to "empty_response", and
     * an undecodable 2xx body to "decode_error". A timeout becomes ApiError.Timeout, and I/O and
     * all other failures become ApiError.Network. Decoding uses the json property, not the
     * decoder used by the callback methods, so a change to decoding settings has to reach
     * both.
     */
    suspend fun retrieveAsync(
        request: RetrieveProductColorRequest,
    ): Result<RetrieveProductColorResponse> {
        val tag = "ProductColorNetwork"
        val op = "retrieve"
        return try {
            val client = seldaroClient
            // Unlike the callback methods, the endpoint lookup sits inside the try. An exception
            // while resolving it is returned as ApiError.Network instead of escaping to the
            // caller.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/color/", "RETRIEVE_PRODUCT_COLOR")
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Captured before the body is read so the same status code can go into either the
            // error-body mapping or the ApiError.Server failures below.
            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, op)
            val bodyOrFailure = bodyResult.exceptionOrNull()
            // A body-read failure is returned before the status is examined. A non-2xx response
            // whose body cannot be read therefore reports the read failure, not the status
            // mapping.
            if (bodyOrFailure != null) {
                return Result.failure(bodyOrFailure)
            }
            // getOrThrow cannot throw here because the failure case was returned just above.
            val body = bodyResult.getOrThrow()
            // Status is checked before blankness here, the reverse of the callback methods. A 404
            // with an empty body goes to apiErrorForErrorBody(404, "") rather than to the
            // empty_response error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            // The inner try keeps decode errors apart from transport errors so that they carry the
            // decode_error code and the HTTP status. It catches Exception only, so an Error thrown
            // while decoding falls through to the outer Throwable branch and becomes
            // ApiError.Network.
            try {
                Result.success(json.decodeFromString<RetrieveProductColorResponse>(body))
                    .also { SeldaroLogger.d(tag, "$op: success") }
            } catch (decode: CancellationException) {
                throw decode
            } catch (decode: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decode.message}", decode)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decode.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            // Any other failure is reported as a network error.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }

    /**
     * Same steps and error mapping as retrieveAsync, using the CREATE_PRODUCT_COLOR key and
     * decoding a non-null CreateColorResponse with json. A 2xx body of the JSON literal null is
     * therefore a decode_error here, while the callback create passes it on as null.
     */
    suspend fun createAsync(request: CreateColorRequest): Result<CreateColorResponse> {
        val tag = "ProductColorNetwork"
        val op = "create"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/color/", "CREATE_PRODUCT_COLOR")
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, op)
            val bodyOrFailure = bodyResult.exceptionOrNull()
            if (bodyOrFailure != null) {
                return Result.failure(bodyOrFailure)
            }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            // Decodes to a non-null type, unlike the callback create, so any body that is not a
            // valid CreateColorResponse object becomes a decode_error carrying the 2xx status.
            try {
                Result.success(json.decodeFromString<CreateColorResponse>(body))
                    .also { SeldaroLogger.d(tag, "$op: success") }
            } catch (decode: CancellationException) {
                throw decode
            } catch (decode: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decode.message}", decode)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decode.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            // Any other failure is reported as a network error.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }

    /**
     * Same steps and error mapping as retrieveAsync, using the UPDATE_PRODUCT_COLOR key and
     * decoding an UpdateColorResponse with json. An update that the server rejects with a non-2xx
     * status fails through apiErrorForErrorBody with that status.
     */
    suspend fun updateAsync(request: UpdateColorRequest): Result<UpdateColorResponse> {
        val tag = "ProductColorNetwork"
        val op = "update"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/color/", "UPDATE_PRODUCT_COLOR")
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, op)
            val bodyOrFailure = bodyResult.exceptionOrNull()
            if (bodyOrFailure != null) {
                return Result.failure(bodyOrFailure)
            }
            // The status check follows the body read, so error bodies are size-capped by
            // readCappedResponseBody before apiErrorForErrorBody sees them.
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            try {
                Result.success(json.decodeFromString<UpdateColorResponse>(body))
                    .also { SeldaroLogger.d(tag, "$op: success") }
            } catch (decode: CancellationException) {
                throw decode
            } catch (decode: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decode.message}", decode)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decode.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            // Any other failure is reported as a network error.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }

    /**
     * Same steps and error mapping as retrieveAsync, using the DELETE_PRODUCT_COLOR key and
     * decoding a DeleteColorResponse with json. A successful delete must still return a non-blank
     * body, or it fails with empty_response.
     */
    suspend fun deleteAsync(request: DeleteColorRequest): Result<DeleteColorResponse> {
        val tag = "ProductColorNetwork"
        val op = "delete"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/color/", "DELETE_PRODUCT_COLOR")
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, op)
            val bodyOrFailure = bodyResult.exceptionOrNull()
            if (bodyOrFailure != null) {
                return Result.failure(bodyOrFailure)
            }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx reply with an empty or whitespace-only body, such as a 204 with no content, is
            // treated as a failure. The ApiError.Server carries that 2xx status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            try {
                Result.success(json.decodeFromString<DeleteColorResponse>(body))
                    .also { SeldaroLogger.d(tag, "$op: success") }
            } catch (decode: CancellationException) {
                throw decode
            } catch (decode: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decode.message}", decode)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decode.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the broader catches, which would otherwise turn cancellation into
            // ApiError.Network.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            // Any other failure is reported as a network error.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            // Reached by any remaining Throwable, such as a failure while serializing the request
            // body in setBody.
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }

    companion object {
        /**
         * Resolves through SeldaroKoin, so a ProductColorNetwork binding must be registered before
         * the first call. Whether each call returns the same instance depends on that binding.
         */
        fun shared(): ProductColorNetwork {
            return SeldaroKoin.get()
        }
    }
}
