/*
 * Sends fulfillment operations to the REST API and turns each reply into a Result. Every operation
 * has two layers. The suspend method posts the request as JSON with a fresh Idempotency-Key, reads
 * the body through a size cap, and maps HTTP status, blank bodies, decode errors, timeouts and I/O
 * errors into ApiError values. The callback method launches that suspend method on the class's own
 * coroutine scope and hands onResult the decoded response, or null on any failure. The seven
 * operations differ only in endpoint key, request type, decoded response type and log label.
 */
package com.seldaro.commerce.feature.fulfillment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentResponse
import com.seldaro.core.feature.fulfillment.network.DeliverOrderRequest
import com.seldaro.core.feature.fulfillment.network.PackItemsRequest
import com.seldaro.core.feature.fulfillment.network.PickItemsRequest
import com.seldaro.core.feature.fulfillment.network.RetrieveFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.RetrieveFulfillmentResponse
import com.seldaro.core.feature.fulfillment.network.ShipOrderRequest
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Keeps no per-request state. The only members shared across calls are the JSON decoder and the
 * coroutine scope, so concurrent calls share nothing mutable in this class.
 */
class FulfillmentNetwork : IFulfillmentNetwork {
    companion object {
        /**
         * Returns whatever instance the Koin container provides for this type. Whether that is the
         * same object on each call depends on how the type is registered there.
         */
        fun shared(): FulfillmentNetwork = KoinPlatform.getKoin().get<FulfillmentNetwork>()
        /**
         * Used both as the log tag and as the tag passed to the shared body-reading and
         * error-mapping helpers.
         */
        private const val TAG = "FulfillmentNetwork"
    }

    /**
     * Used here only to decode response bodies. Request bodies go out through setBody, so their
     * encoding is done by the HTTP client, not by this field.
     */
    val json: Json = AppJson.json
    /**
     * SupervisorJob keeps a failed launch from cancelling the scope or other calls in flight.
     * Dispatchers.Default means every onResult callback runs on a background thread, not the
     * caller's thread. The SeldaroScope handler is part of the context, so an exception escaping a
     * launched block, such as one thrown by onResult, goes to it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * Returns at once, and onResult is called later from the scope. Any failure reaches onResult
     * as null, which drops the ApiError; callers that need the error should call createAsync.
     */
    override fun create(
        request: CreateFulfillmentRequest,
        onResult: (CreateFulfillmentResponse?) -> Unit
    ) { scope.launch { onResult(createAsync(request).getOrNull()) } }

    /**
     * Callback form of updateAsync. Success and failure are told apart only by null versus
     * non-null.
     */
    override fun update(
        request: UpdateFulfillmentRequest,
        onResult: (UpdateFulfillmentResponse?) -> Unit
    ) { scope.launch { onResult(updateAsync(request).getOrNull()) } }

    /**
     * Callback form of retrieveAsync. onResult runs on a Default-dispatcher thread, so UI work in
     * it must switch threads itself.
     */
    override fun retrieve(
        request: RetrieveFulfillmentRequest,
        onResult: (RetrieveFulfillmentResponse?) -> Unit
    ) { scope.launch { onResult(retrieveAsync(request).getOrNull()) } }

    /**
     * Callback form of pickItemsAsync, which decodes an UpdateFulfillmentResponse like update
     * does.
     */
    override fun pickItems(
        request: PickItemsRequest,
        onResult: (UpdateFulfillmentResponse?) -> Unit
    ) { scope.launch { onResult(pickItemsAsync(request).getOrNull()) } }

    /**
     * Callback form of packItemsAsync. Each call launches its own coroutine, so two quick calls
     * may complete in either order.
     */
    override fun packItems(
        request: PackItemsRequest,
        onResult: (UpdateFulfillmentResponse?) -> Unit
    ) { scope.launch { onResult(packItemsAsync(request).getOrNull()) } }

    /**
     * Callback form of shipOrderAsync. Errors are logged by the suspend method before they are
     * reduced to null here.
     */
    override fun shipOrder(
        request: ShipOrderRequest,
        onResult: (UpdateFulfillmentResponse?) -> Unit
    ) { scope.launch { onResult(shipOrderAsync(request).getOrNull()) } }

    /**
     * Callback form of deliverOrderAsync, built the same way as the other six wrappers above.
     */
    override fun deliverOrder(
        request: DeliverOrderRequest,
        onResult: (UpdateFulfillmentResponse?) -> Unit
    ) { scope.launch { onResult(deliverOrderAsync(request).getOrNull()) } }

    /**
     * Never throws except on cancellation. Every outcome is returned as a Result whose failure is
     * an ApiError from the clauses below or from the helper functions.
     */
    suspend fun createAsync(request: CreateFulfillmentRequest): Result<CreateFulfillmentResponse> {
        // Made once per call, outside the try. Calling this method again therefore sends a new
        // key, so a retry made by calling it again is not tied to the earlier attempt.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // Resolved inside the try, so a failure while building the URL is caught by the
            // Throwable clause and becomes network_error.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "CREATE_FULFILLMENT")
            val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            // Captured before the body is read so the same code is attached to every HTTP, empty
            // and decode error below.
            val statusCode = response.status.value
            // The return inside getOrElse leaves createAsync itself, so a failed body read is
            // returned as is, even before the status is checked.
            val body = readCappedResponseBody(response, TAG, "create").getOrElse { return Result.failure(it) }
            // Status is checked before blankness, so an error status with no body still goes to
            // apiErrorForErrorBody, for example a 503 with an empty body becomes
            // apiErrorForErrorBody(503, "").
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // Only a 2xx reply reaches here. A 204 with no body, for example, becomes
            // Server("empty_response", …, 204) rather than a decode attempt on an empty string.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            // The separate try keeps a bad 2xx body apart from transport failures. A 200 carrying
            // malformed JSON yields decode_error with status 200, not network_error.
            try {
                val decoded = json.decodeFromString<CreateFulfillmentResponse>(body)
                SeldaroLogger.d(TAG, "create: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps as createAsync, against the UPDATE_FULFILLMENT endpoint key, with a new
     * idempotency key on each call.
     */
    suspend fun updateAsync(request: UpdateFulfillmentRequest): Result<UpdateFulfillmentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "UPDATE_FULFILLMENT")
            val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val statusCode = response.status.value
            // The "update" label only names the operation in log lines written by the body-reading
            // helper.
            val body = readCappedResponseBody(response, TAG, "update").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "update: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                val decoded = json.decodeFromString<UpdateFulfillmentResponse>(body)
                SeldaroLogger.d(TAG, "update: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The message text includes the decoder's exception message, so it varies with the
                // body that failed.
                SeldaroLogger.e(TAG, "update: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Error mapping is the same as for create. Only the log label differs, so callers can
            // switch on ApiError types the same way for every operation.
            Result.failure(apiErrorForResponseException(e, TAG, "update"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "update timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "update I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps as createAsync. The read is also a POST carrying the request as a JSON body and a
     * fresh Idempotency-Key.
     */
    suspend fun retrieveAsync(request: RetrieveFulfillmentRequest): Result<RetrieveFulfillmentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "RETRIEVE_FULFILLMENT")
            val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val statusCode = response.status.value
            // A failed capped read returns here before the status check, as in the other
            // operations.
            val body = readCappedResponseBody(response, TAG, "retrieve").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: blank response body")
                // The empty_response code lets callers tell a blank 2xx reply apart from a reply
                // that decoded badly.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                val decoded = json.decodeFromString<RetrieveFulfillmentResponse>(body)
                SeldaroLogger.d(TAG, "retrieve: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps as createAsync for the PICK_ITEMS key. It decodes UpdateFulfillmentResponse, the
     * type shared with update, pack, ship and deliver.
     */
    suspend fun pickItemsAsync(request: PickItemsRequest): Result<UpdateFulfillmentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "PICK_ITEMS")
            val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val statusCode = response.status.value
            // The operation name is passed to the helper so its log lines say which step failed.
            val body = readCappedResponseBody(response, TAG, "pickItems").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "pickItems: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "pickItems: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                val decoded = json.decodeFromString<UpdateFulfillmentResponse>(body)
                SeldaroLogger.d(TAG, "pickItems: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "pickItems: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Mapped by the shared helper with the "pickItems" label, like the other operations.
            Result.failure(apiErrorForResponseException(e, TAG, "pickItems"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "pickItems timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "pickItems I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "pickItems failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps as createAsync for the PACK_ITEMS key, decoding UpdateFulfillmentResponse.
     */
    suspend fun packItemsAsync(request: PackItemsRequest): Result<UpdateFulfillmentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "PACK_ITEMS")
            val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val statusCode = response.status.value
            val body = readCappedResponseBody(response, TAG, "packItems").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "packItems: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "packItems: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                val decoded = json.decodeFromString<UpdateFulfillmentResponse>(body)
                SeldaroLogger.d(TAG, "packItems: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "packItems: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            // Rethrown before the catch-all so a cancelled pack call ends its coroutine instead of
            // reporting a failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "packItems"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "packItems timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "packItems I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "packItems failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps as createAsync for the SHIP_ORDER key, decoding UpdateFulfillmentResponse.
     */
    suspend fun shipOrderAsync(request: ShipOrderRequest): Result<UpdateFulfillmentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "SHIP_ORDER")
            val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val statusCode = response.status.value
            val body = readCappedResponseBody(response, TAG, "shipOrder").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shipOrder: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "shipOrder: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                val decoded = json.decodeFromString<UpdateFulfillmentResponse>(body)
                SeldaroLogger.d(TAG, "shipOrder: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "shipOrder: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "shipOrder"))
        } catch (e: HttpRequestTimeoutException) {
            // If the exception has no message, the default text is used so the ApiError always
            // carries a non-null message.
            SeldaroLogger.e(TAG, "shipOrder timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "shipOrder I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "shipOrder failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps as createAsync for the DELIVER_ORDER key, decoding UpdateFulfillmentResponse.
     */
    suspend fun deliverOrderAsync(request: DeliverOrderRequest): Result<UpdateFulfillmentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "DELIVER_ORDER")
            val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val statusCode = response.status.value
            val body = readCappedResponseBody(response, TAG, "deliverOrder").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "deliverOrder: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "deliverOrder: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                val decoded = json.decodeFromString<UpdateFulfillmentResponse>(body)
                SeldaroLogger.d(TAG, "deliverOrder: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "deliverOrder: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Mapped by the shared helper with the "deliverOrder" label, like the other
            // operations.
            Result.failure(apiErrorForResponseException(e, TAG, "deliverOrder"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "deliverOrder timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "deliverOrder I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // As in the other operations, any remaining Throwable is reported as network_error
            // even when it did not come from the network.
            SeldaroLogger.e(TAG, "deliverOrder failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
