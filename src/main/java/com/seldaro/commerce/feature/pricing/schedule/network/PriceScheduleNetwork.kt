/*
 * Sends price schedule create, update, delete and retrieve calls as JSON POST requests through the
 * shared Ktor client. Each call goes to a suffix of one pricing base path and carries an
 * Idempotency-Key header generated for that call. Every operation exists in two forms. The
 * callback form is launched on the class's own coroutine scope and reports any failure as null.
 * The suspending form returns a Result whose ApiError subtype depends on the stage where the call
 * failed. Both forms share the json codec, the url builder and the TAG used in logs, and instances
 * come from Koin through the companion's shared accessor.
 */
package com.seldaro.commerce.feature.pricing.schedule.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.pricing.model.PriceSchedule
import com.seldaro.core.feature.pricing.network.CreatePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.RetrievePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceScheduleRequest
import com.seldaro.core.handler.SeldaroScope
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.koin.mp.KoinPlatform

/**
 * Handles network requests related to price schedules in commerce environments.
 *
 * This class is responsible for creating, updating, deleting, and retrieving price schedules,
 * managing communication with the underlying remote service and serialization/deserialization
 * logic using Kotlin Serialization.
 *
 * The network layer encapsulates HTTP operations using a generic request/response mechanism,
 * supporting asynchronous operations with callback-based results.
 */
class PriceScheduleNetwork : IPriceScheduleNetwork {
    /**
     * Shared JSON instance for serializing and deserializing price schedule payloads.
     */
    internal val json = AppJson.json

    /**
     * Owns every callback-style request. SupervisorJob stops one failing request from cancelling
     * the others running here. Dispatchers.Default runs the work off the caller's thread. The
     * logging handler receives exceptions that escape a launch, such as those rethrown after the
     * callback has already run. As a result, onResult is invoked on a Default worker thread, not
     * on the thread that called create, update, delete or retrieve.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Builds a network URL for the given price schedule endpoint.
     *
     * @param endPoint Path suffix defining the price schedule operation (e.g., CREATE, UPDATE).
     * @return A fully constructed endpoint URL.
     */
    internal fun url(endPoint: String): String {
        // All four operations share the "/api/pricing/schedule/" base and differ only in the
        // suffix passed in. SeldaroConfig decides how the two parts are joined and which host the
        // URL points to.
        return SeldaroConfig.shared().getRestApiEndPointFor("/api/pricing/schedule/", endPoint)
    }

    /**
     * Creates a new price schedule by sending a POST request to the CREATE endpoint.
     *
     * @param request A [CreatePriceScheduleRequest] containing the schedule creation payload.
     * @param onResult Callback receiving the created [PriceSchedule] or `null` in case of failure.
     */
    override fun create(request: CreatePriceScheduleRequest, onResult: (PriceSchedule?) -> Unit) {
        // The method returns at once without waiting. The result reaches the caller later, through
        // onResult, from inside this launched coroutine.
        scope.launch {
            // Records that onResult has been handed a decoded value. An exception caught after
            // that point came from the callback itself, so it is rethrown rather than followed by
            // a second onResult(null).
            var delivered = false
            try {
                // Generated inside the launch, so each invocation of create requests its own key
                // instead of sharing one across calls.
                val idempotencyKey = IdempotencyKey.fresh()
                val client = seldaroClient

                // The request is serialized with the explicit serializer. A request that cannot be
                // encoded throws here and ends in the catch block with onResult(null).
                val httpResponse = client.post(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(CreatePriceScheduleRequest.serializer(), request))
                }
                // The whole body is read as text before the status code is examined.
                val response = httpResponse.bodyAsText()

                // The blank check runs before the status check. A blank error response (for
                // example 500 with an empty body) and a blank 2xx (for example 204) both end here
                // with null and only this log line.
                if (response.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "create: success")
                    // Example: a 404 whose body is a JSON error object passes the blank check and
                    // is rejected here. onResult(null) fires without that body being decoded.
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "create: HTTP ${httpResponse.status.value}")
                        onResult(null)
                        return@launch
                    }
                    // Decoding as nullable means a body that is the JSON literal null yields a
                    // null schedule, which still counts as delivered. A body that does not match
                    // PriceSchedule throws while delivered is still false, so the catch block
                    // calls onResult(null).
                    val schedule = json.decodeFromString<PriceSchedule?>(response)
                    // Set after decoding succeeds but before the callback runs. This makes
                    // exceptions raised inside onResult the only ones treated as delivered.
                    delivered = true
                    onResult(schedule)
                }
            } catch (e: Throwable) {
                // Cancellation must propagate so the coroutine ends as cancelled instead of
                // reporting null to the caller.
                if (e is CancellationException) throw e
                // The callback has already run. Rethrowing hands its failure to the scope's
                // exception handler rather than calling onResult a second time with null.
                if (delivered) throw e
                SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
                // Every remaining failure (network, timeout, encoding or decoding) collapses to
                // null. Callers of this form cannot tell these cases apart.
                onResult(null)
            }
        }
    }

    /**
     * Updates an existing price schedule by sending a POST request to the UPDATE endpoint.
     *
     * @param request An [UpdatePriceScheduleRequest] containing updated schedule information.
     * @param onResult Callback receiving the updated [PriceSchedule] or `null` on failure.
     */
    override fun update(
        request: UpdatePriceScheduleRequest,
        onResult: (PriceSchedule?) -> Unit
    ) {
        // Follows create step for step, with the UPDATE suffix and UpdatePriceScheduleRequest's
        // serializer. Blank bodies are still checked before the status code.
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val client = seldaroClient

                val httpResponse = client.post(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdatePriceScheduleRequest.serializer(), request))
                }
                val response = httpResponse.bodyAsText()

                if (response.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "update: success")
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "update: HTTP ${httpResponse.status.value}")
                        onResult(null)
                        return@launch
                    }
                    // also runs only after a successful decode and before onResult receives the
                    // value. This gives the same ordering as create's separate assignment: a
                    // decode failure leads to null, while a callback failure is rethrown.
                    onResult(json.decodeFromString<PriceSchedule?>(response).also { delivered = true })
                }
            } catch (e: Throwable) {
                // Combines create's two rethrow checks into one condition with the same effect.
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Deletes a price schedule using an ID and product ID.
     *
     * The request is sent through a POST to the DELETE endpoint.
     * A new idempotency key is generated per request.
     *
     * @param id Unique identifier of the price schedule to delete.
     * @param productId Identifier of the product associated with the price schedule.
     * @param onResult Callback invoked with the deleted [PriceSchedule] or `null` on failure.
     */
    override fun delete(
        id: String,
        productId: String,
        onResult: (PriceSchedule?) -> Unit
    ) {
        // Same callback flow as create, but the body is built here from id and productId rather
        // than passed in as a request object.
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val client = seldaroClient

                val httpResponse = client.post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    // DeletePriceScheduleRequest is not imported, so it resolves from this
                    // package. Only the two identifiers are serialized into the body.
                    setBody(
                        json.encodeToString(
                            DeletePriceScheduleRequest.serializer(),
                            DeletePriceScheduleRequest(id, productId)
                        )
                    )
                }
                val response = httpResponse.bodyAsText()

                if (response.isBlank()) {
                    SeldaroLogger.e(TAG, "delete: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "delete: success")
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "delete: HTTP ${httpResponse.status.value}")
                        onResult(null)
                        return@launch
                    }
                    // As in update, the delivered flag is set between decoding and the callback,
                    // so only exceptions from onResult are rethrown.
                    onResult(json.decodeFromString<PriceSchedule?>(response).also { delivered = true })
                }
            } catch (e: Throwable) {
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Retrieves a single price schedule using the specified request parameters.
     *
     * A POST request is sent to the RETRIEVE endpoint with a unique idempotency key attached.
     *
     * @param request Request containing identification parameters for the schedule retrieval.
     * @param onResult Callback returning the resolved [PriceSchedule] or `null` if unavailable or error occurs.
     */
    override fun retrieve(
        request: RetrievePriceScheduleRequest,
        onResult: (PriceSchedule?) -> Unit
    ) {
        // Retrieval also uses POST with an idempotency key and the request object as its JSON
        // body, then follows create's blank-check, status-check and decode sequence.
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val client = seldaroClient

                val httpResponse = client.post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(RetrievePriceScheduleRequest.serializer(), request))
                }
                val response = httpResponse.bodyAsText()

                if (response.isBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "retrieve: success")
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "retrieve: HTTP ${httpResponse.status.value}")
                        onResult(null)
                        return@launch
                    }
                    onResult(json.decodeFromString<PriceSchedule?>(response).also { delivered = true })
                }
            } catch (e: Throwable) {
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /** Result-based create. */
    suspend fun createAsync(
        request: CreatePriceScheduleRequest
    ): Result<PriceSchedule> {
        // The key is created before the try, so it stays fixed for this call. If generating it
        // throws, the exception propagates out of createAsync instead of becoming a failed Result.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = seldaroClient
            val response = client.post(url("CREATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CreatePriceScheduleRequest.serializer(), request))
            }
            val status = response.status.value
            // readCappedResponseBody returns a Result. On failure, the non-local return in
            // getOrElse exits createAsync with that error unchanged. The body is read before the
            // status check so error responses can be turned into an ApiError.
            val body = readCappedResponseBody(response, TAG, "create")
                .getOrElse { return kotlin.Result.failure(it) }
            // apiErrorForErrorBody receives the numeric status and the raw body (for example 422
            // with a JSON error payload) and builds the failure from them.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error ($status)")
                return kotlin.Result.failure(apiErrorForErrorBody(status, body))
            }
            // Reached only for 2xx responses. A 204 or a whitespace-only body becomes an
            // "empty_response" Server error that carries the status.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                return kotlin.Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // Decodes to a non-null PriceSchedule. Unlike the callback form, a body that is
                // the literal null fails here and becomes a decode_error instead of a null
                // success.
                val value = json.decodeFromString<PriceSchedule>(body)
                SeldaroLogger.d(TAG, "create: success")
                kotlin.Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${e.message}", e)
                kotlin.Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            kotlin.Result.failure(apiErrorForResponseException(e, TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            kotlin.Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Covers connection and stream failures that reach this point as IOException. It falls
            // back to a default message when the exception has none.
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            kotlin.Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            kotlin.Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** Result-based update. */
    suspend fun updateAsync(
        request: UpdatePriceScheduleRequest
    ): Result<PriceSchedule> {
        // Same flow as createAsync, with the UPDATE suffix and the update serializer. The key is
        // likewise fixed before the try.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = seldaroClient
            val response = client.post(url("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdatePriceScheduleRequest.serializer(), request))
            }
            val status = response.status.value
            // Reads the capped body before the status check, exactly as in createAsync, so error
            // bodies reach apiErrorForErrorBody.
            val body = readCappedResponseBody(response, TAG, "update")
                .getOrElse { return kotlin.Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP error ($status)")
                return kotlin.Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "update: blank response body")
                return kotlin.Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // A 2xx body that does not decode to a non-null PriceSchedule becomes a Server
            // "decode_error" carrying the status.
            try {
                val value = json.decodeFromString<PriceSchedule>(body)
                SeldaroLogger.d(TAG, "update: success")
                kotlin.Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "update: 2xx body failed to decode: ${e.message}", e)
                kotlin.Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            kotlin.Result.failure(apiErrorForResponseException(e, TAG, "update"))
        } catch (e: HttpRequestTimeoutException) {
            // Kept above the IOException catch for the same reason as in createAsync.
            SeldaroLogger.e(TAG, "update timed out: ${e.message}", e)
            kotlin.Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "update I/O error: ${e.message}", e)
            kotlin.Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            kotlin.Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** Result-based delete. */
    suspend fun deleteAsync(
        id: String,
        productId: String
    ): Result<PriceSchedule> {
        // Generated outside the try, so a failure here is not wrapped in the Result.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            // The request object is built inside the try. Unlike the key, its construction is
            // covered by the catch blocks.
            val request = DeletePriceScheduleRequest(id, productId)
            val client = seldaroClient
            val response = client.post(url("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeletePriceScheduleRequest.serializer(), request))
            }
            val status = response.status.value
            // The capped read's failure is returned as-is, before any status or blank-body
            // handling.
            val body = readCappedResponseBody(response, TAG, "delete")
                .getOrElse { return kotlin.Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP error ($status)")
                return kotlin.Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx reply to a delete is still treated as a failure. Callers always get
            // either a decoded schedule or an error.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "delete: blank response body")
                return kotlin.Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val value = json.decodeFromString<PriceSchedule>(body)
                SeldaroLogger.d(TAG, "delete: success")
                kotlin.Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${e.message}", e)
                kotlin.Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            kotlin.Result.failure(apiErrorForResponseException(e, TAG, "delete"))
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts are reported as ApiError.Timeout with the exception as cause, separate from
            // other I/O failures.
            SeldaroLogger.e(TAG, "delete timed out: ${e.message}", e)
            kotlin.Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "delete I/O error: ${e.message}", e)
            kotlin.Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            kotlin.Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** Result-based retrieve. */
    suspend fun retrieveAsync(
        request: RetrievePriceScheduleRequest
    ): Result<PriceSchedule> {
        // Same flow as createAsync. The RETRIEVE call also carries a newly generated idempotency
        // key.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = seldaroClient
            val response = client.post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(RetrievePriceScheduleRequest.serializer(), request))
            }
            val status = response.status.value
            // As in the other Result variants, the capped body is read first. An oversized or
            // failed read short-circuits with its own error.
            val body = readCappedResponseBody(response, TAG, "retrieve")
                .getOrElse { return kotlin.Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP error ($status)")
                return kotlin.Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: blank response body")
                return kotlin.Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // A literal null or a mismatched shape in a 2xx body becomes a decode_error rather
            // than a success.
            try {
                val value = json.decodeFromString<PriceSchedule>(body)
                SeldaroLogger.d(TAG, "retrieve: success")
                kotlin.Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                kotlin.Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            kotlin.Result.failure(apiErrorForResponseException(e, TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must precede the IOException catch below, or timeouts would be mapped to
            // Network errors.
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            kotlin.Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            kotlin.Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            kotlin.Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    companion object {
        /**
         * Passed to every log call and to the shared error helpers so their output identifies this
         * class.
         */
        private const val TAG = "PriceScheduleNetwork"

        /**
         * Returns a shared instance of [PriceScheduleNetwork].
         *
         * This is a convenience accessor that resolves the singleton instance through Koin.
         *
         * @return A shared [PriceScheduleNetwork] instance.
         */
        fun shared(): PriceScheduleNetwork {
            // Each call performs a Koin lookup. Whether the same instance comes back depends on
            // how PriceScheduleNetwork is registered, and get throws if no definition for it
            // exists.
            return KoinPlatform.getKoin().get<PriceScheduleNetwork>()
        }
    }
}
