/*
 * Sends discount retrieve, create, update and delete calls as JSON POSTs to the single
 * "/api/inventory/discount/" path, with a separate endpoint key per operation resolved through
 * SeldaroConfig. Each operation exists in two forms. The *Async methods return a Result whose
 * failures are ApiError values. The callback overrides of IDiscountNetwork report any failure as a
 * null passed to onResult. Both forms take the client from seldaroClient and rethrow coroutine
 * cancellation instead of converting it. The Async path reads the body through
 * readCappedResponseBody and decodes with the json field, while the callback path reads the full
 * body and decodes with decoder.
 */
package com.seldaro.commerce.feature.inventory.network.discount

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.discount.network.CreateDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.CreateDiscountResponse
import com.seldaro.core.feature.inventory.discount.network.RetrieveDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.RetrieveDiscountResponse
import com.seldaro.core.feature.inventory.discount.network.UpdateDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.UpdateDiscountResponse
import com.seldaro.core.feature.inventory.network.DeleteDiscountRequest
import com.seldaro.core.feature.inventory.network.DeleteDiscountResponse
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
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

internal class DiscountNetwork : BaseNetwork(), IDiscountNetwork {

    /**
     * Only the Async methods decode with this instance; the callback methods use decoder, so
     * changing these settings leaves the callback path unaffected.
     */
    val json: Json = AppJson.json

    companion object {
        /**
         * The Async methods also pass this tag to the shared rest helpers, so log lines for one
         * call carry the same tag.
         */
        private const val LOG_TAG = "DiscountNetwork"

        /**
         * Resolves the instance from the global Koin container. Koin throws if no DiscountNetwork
         * definition is registered, so the module must be loaded before the first call.
         */
        fun shared(): DiscountNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Succeeds only on a 2xx response whose body is non-blank and decodable; every other outcome
     * becomes Result.failure holding an ApiError, except cancellation, which is rethrown so the
     * calling coroutine still stops.
     */
    suspend fun retrieveAsync(request: RetrieveDiscountRequest): Result<RetrieveDiscountResponse> {
        val logTag = LOG_TAG
        val op = "retrieve"
        return try {
            val httpClient = seldaroClient
            // Resolved inside the try, so a lookup failure ends up as an ApiError.Network result
            // rather than an escaping exception.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/discount/",
                "RETRIEVE_PRODUCT_DISCOUNT"
            )
            val response = httpClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                // setBody relies on the declared JSON content type to choose how the request
                // object is serialized.
                setBody(request)
            }
            // Kept for the empty_response and decode_error failures, which carry the HTTP code
            // even though the status was 2xx.
            val statusCode = response.status.value
            // The return inside getOrElse leaves retrieveAsync at once with the helper's failure,
            // so an unreadable body is reported before the status is ever checked.
            val text = readCappedResponseBody(response, logTag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($statusCode)")
                // Runs before the blank check, so an error status is handed to the helper together
                // with whatever text came back, even an empty one; for example a 404 passes (404,
                // text).
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }
            // Whitespace counts as blank: a 200 with body "  " fails as empty_response with code
            // 200 and never reaches the decoder.
            if (text.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            } else {
                // Decode errors are caught here, inside the outer try, so a malformed 2xx body
                // becomes ApiError.Server with decode_error and the status code, not the generic
                // network_error of the outer Throwable catch.
                try {
                    val decoded = json.decodeFromString(RetrieveDiscountResponse.serializer(), text)
                    SeldaroLogger.d(logTag, "$op: success")
                    Result.success(decoded)
                } catch (ce: CancellationException) {
                    // CancellationException is itself an Exception, so it must be rethrown before
                    // the generic catch below turns it into a decode_error.
                    throw ce
                } catch (e: Exception) {
                    SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (ce: CancellationException) {
            // Must stay the first catch, or the Throwable catch would convert coroutine
            // cancellation into a network failure.
            throw ce
        } catch (e: ResponseException) {
            // The helper receives the tag and operation name and builds the ApiError from the
            // exception, including its response.
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Placed ahead of the IOException and Throwable catches so that a timeout maps to
            // ApiError.Timeout rather than to a broader Network error.
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            // A null exception message falls back to fixed text, so the ApiError always gets a
            // message.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            // Catches everything not handled above, including failures that happen before a
            // response exists, such as an endpoint lookup error.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Follows the same steps and failure mapping as retrieveAsync, using the
     * CREATE_PRODUCT_DISCOUNT key and CreateDiscountResponse.
     */
    suspend fun createAsync(request: CreateDiscountRequest): Result<CreateDiscountResponse> {
        val logTag = LOG_TAG
        val op = "create"
        return try {
            val httpClient = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/discount/",
                "CREATE_PRODUCT_DISCOUNT"
            )
            val response = httpClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val statusCode = response.status.value
            val text = readCappedResponseBody(response, logTag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            } else {
                try {
                    // A body that is valid JSON but lacks fields that CreateDiscountResponse
                    // requires still throws here and ends as decode_error.
                    val decoded = json.decodeFromString(CreateDiscountResponse.serializer(), text)
                    SeldaroLogger.d(logTag, "$op: success")
                    Result.success(decoded)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (ce: CancellationException) {
            // Cancellation passes straight through, as in every method of this class.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Uses the same flow as retrieveAsync under the UPDATE_PRODUCT_DISCOUNT key; only the key and
     * the response serializer differ.
     */
    suspend fun updateAsync(request: UpdateDiscountRequest): Result<UpdateDiscountResponse> {
        val logTag = LOG_TAG
        val op = "update"
        return try {
            val httpClient = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/discount/",
                "UPDATE_PRODUCT_DISCOUNT"
            )
            val response = httpClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val statusCode = response.status.value
            val text = readCappedResponseBody(response, logTag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            } else {
                try {
                    // Decoding failures on a 2xx body report the real status code, for example
                    // 200, alongside decode_error.
                    val decoded = json.decodeFromString(UpdateDiscountResponse.serializer(), text)
                    SeldaroLogger.d(logTag, "$op: success")
                    Result.success(decoded)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Sends a POST with a JSON body like the other operations; only the DELETE_PRODUCT_DISCOUNT
     * key and the response type distinguish it.
     */
    internal suspend fun deleteAsync(request: DeleteDiscountRequest): Result<DeleteDiscountResponse> {
        val logTag = LOG_TAG
        val op = "delete"
        return try {
            val httpClient = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/discount/",
                "DELETE_PRODUCT_DISCOUNT"
            )
            val response = httpClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val statusCode = response.status.value
            val text = readCappedResponseBody(response, logTag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($statusCode)")
                // A non-2xx delete returns here, so callers never receive a DeleteDiscountResponse
                // for a rejected request.
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            } else {
                try {
                    val decoded = json.decodeFromString(DeleteDiscountResponse.serializer(), text)
                    SeldaroLogger.d(logTag, "$op: success")
                    Result.success(decoded)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    // ── Callback API ───────────────────────────────────────────────────────

    override suspend fun retrieve(
        request: RetrieveDiscountRequest,
        onResult: (RetrieveDiscountResponse?) -> Unit
    ) {
        // Resolved outside the try, so if the endpoint lookup throws, the exception reaches the
        // caller and onResult is never called.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/discount/",
            "RETRIEVE_PRODUCT_DISCOUNT"
        )
        // Set just before onResult receives a decoded value. Once it is true, an exception thrown
        // by onResult itself is rethrown instead of causing a second, null callback.
        var delivered = false
        try {
            val httpClient = seldaroClient

            val response = httpClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // Reads the whole body with bodyAsText rather than through readCappedResponseBody as
            // the Async methods do.
            val text = response.bodyAsText()
            // Blank is tested before the status, so a 500 with an empty body takes this branch.
            // Either way the caller gets null and cannot tell which case occurred.
            if (text.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(LOG_TAG, "retrieve: success")
            // A non-2xx status with a non-blank body ends here: the payload is not decoded and
            // onResult receives null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a 2xx body of literal null decode to null, which is
            // then delivered as a result. Malformed JSON throws and reaches the catch while
            // delivered is still false, so onResult gets null.
            val parsed: RetrieveDiscountResponse? = decoder.decodeFromString(RetrieveDiscountResponse.serializer().nullable, text)
            delivered = true
            onResult(parsed)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            // Only an exception raised by the caller's own callback after delivery escapes this
            // method.
            if (delivered) throw e
            SeldaroLogger.e(LOG_TAG, "retrieve failed: ${e.message}", e)
            // Every failure before delivery (network, timeout or decode) is reduced to a single
            // null callback, and its detail appears only in the log.
            onResult(null)
        }
    }

    override suspend fun create(
        request: CreateDiscountRequest,
        onResult: (CreateDiscountResponse?) -> Unit
    ) {
        // As in retrieve, a lookup failure here propagates to the caller with no callback.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/discount/",
            "CREATE_PRODUCT_DISCOUNT"
        )
        var delivered = false
        try {
            val httpClient = seldaroClient

            val response = httpClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(LOG_TAG, "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A null or malformed create body follows the same rules as retrieve: literal null is
            // delivered, and malformed JSON yields onResult(null) from the catch.
            val parsed: CreateDiscountResponse? = decoder.decodeFromString(CreateDiscountResponse.serializer().nullable, text)
            delivered = true
            onResult(parsed)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            // Errors thrown by onResult after a successful create are not masked by a second
            // callback.
            if (delivered) throw e
            SeldaroLogger.e(LOG_TAG, "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun update(
        request: UpdateDiscountRequest,
        onResult: (UpdateDiscountResponse?) -> Unit
    ) {
        // Uses the same callback contract as retrieve, under the UPDATE_PRODUCT_DISCOUNT key.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/discount/",
            "UPDATE_PRODUCT_DISCOUNT"
        )
        var delivered = false
        try {
            val httpClient = seldaroClient

            val response = httpClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(LOG_TAG, "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Only a 2xx, non-blank body reaches this decode step, so parsed is null only when the
            // server sent literal null.
            val parsed: UpdateDiscountResponse? = decoder.decodeFromString(UpdateDiscountResponse.serializer().nullable, text)
            delivered = true
            onResult(parsed)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e(LOG_TAG, "update failed: ${e.message}", e)
            // Delivers null once for any failure before the decoded update response was handed to
            // the caller.
            onResult(null)
        }
    }

    override suspend fun delete(
        request: DeleteDiscountRequest,
        onResult: (DeleteDiscountResponse?) -> Unit
    ) {
        // Delete also posts a JSON body; the endpoint key is the only routing difference from the
        // other callbacks.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/discount/",
            "DELETE_PRODUCT_DISCOUNT"
        )
        var delivered = false
        try {
            val httpClient = seldaroClient

            val response = httpClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(LOG_TAG, "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decodes with the same nullable-serializer rules as the other callback methods.
            val parsed: DeleteDiscountResponse? = decoder.decodeFromString(DeleteDiscountResponse.serializer().nullable, text)
            delivered = true
            onResult(parsed)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e(LOG_TAG, "delete failed: ${e.message}", e)
            // Any pre-delivery failure of delete reaches the caller only as this null.
            onResult(null)
        }
    }

}
