/*
 * Sends warehouse create, update, delete, retrieve and list calls to the REST API as JSON POSTs
 * and turns the replies into typed responses. Each operation has two forms. The callback form
 * reports any failure as onResult(null). The Async form returns a Result whose failures are
 * ApiError values that tell apart HTTP status, empty body, decode, timeout and I/O cases. Both
 * forms build the URL from SeldaroConfig under /api/warehouse/, attach a newly generated
 * Idempotency-Key on each call and send through seldaroClient. Both rethrow cancellation rather
 * than turning it into a failure value.
 */
package com.seldaro.commerce.feature.inventory.warehouse.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouse.network.CreateWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.CreateWarehouseResponse
import com.seldaro.core.feature.inventory.warehouse.network.DeleteWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.DeleteWarehouseResponse
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehouseResponse
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehousesRequest
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehousesResponse
import com.seldaro.core.feature.inventory.warehouse.network.UpdateWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.UpdateWarehouseResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import kotlinx.serialization.json.Json

/**
 * Implements IWarehouseNetwork with the callback methods and adds the Result-returning Async
 * methods. It declares no mutable state of its own, so separate calls share nothing here beyond
 * the json field.
 */
class WarehouseNetwork : BaseNetwork(), IWarehouseNetwork {

    /**
     * Used only by the Async variants; the callback variants decode through decoder instead.
     */
    private val json: Json = AppJson.json

    /**
     * Delivers the decoded reply or null. Null covers a blank body, a non-2xx status, a decode
     * failure or any thrown error other than cancellation, so callers cannot tell these cases
     * apart.
     */
    override suspend fun create(
        request: CreateWarehouseRequest,
        onResult: (CreateWarehouseResponse?) -> Unit
    ) {
        val TAG = "WarehouseNetwork"
        // The second argument picks the operation segment under /api/warehouse/; how the final URL
        // is assembled is up to SeldaroConfig.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "create")
        var decoded: CreateWarehouseResponse? = null

        try {
            // A new key is generated on every call, so calling create again after a failure sends
            // a different Idempotency-Key than the first attempt.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The whole body is read as text with no size limit here, whereas the Async variants
            // go through readCappedResponseBody.
            val payload = response.bodyAsText()

            // This check runs before the status check, so a blank body yields null whatever the
            // code. A 204 reply and a 500 with no body both take this branch and log the
            // blank-body message rather than the HTTP status.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
                return
            }

            // This is written for every non-blank body before the status check, so it also appears
            // ahead of the HTTP error log for 4xx and 5xx replies.
            SeldaroLogger.d(TAG, "create: success")

            // A non-2xx reply with a body, for example a 409 carrying error JSON, is dropped here;
            // the callback form never parses error details.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Because the type argument is nullable, a body that decodes to null reaches onResult
            // as null, the same signal as a failure. A decode exception goes to the catch below
            // instead.
            decoded = decoder.decodeFromString<CreateWarehouseResponse?>(payload)
            // onResult runs after the try, so an exception it throws reaches the caller and it is
            // not called a second time.

        } catch (e: Throwable) {
            // Cancellation must escape so the coroutine stops; caught here, it would be logged as
            // a failure and reported as null to onResult.
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Follows the same flow as create against the update segment: a blank body, a non-2xx status,
     * a decode error or an exception all end in onResult(null).
     */
    override suspend fun update(
        request: UpdateWarehouseRequest,
        onResult: (UpdateWarehouseResponse?) -> Unit
    ) {
        val TAG = "WarehouseNetwork"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "update")
        var decoded: UpdateWarehouseResponse? = null

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()

            if (payload.isBlank()) {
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

            decoded = decoder.decodeFromString<UpdateWarehouseResponse?>(payload)

        } catch (e: Throwable) {
            // Rethrowing before the log call means a cancelled update leaves no error log entry
            // and triggers no callback.
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Follows the same flow as create against the delete segment. A delete that the server accepts
     * with an empty 2xx body is still reported as null, because the blank check runs first.
     */
    override suspend fun delete(
        request: DeleteWarehouseRequest,
        onResult: (DeleteWarehouseResponse?) -> Unit
    ) {
        val TAG = "WarehouseNetwork"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "delete")
        var decoded: DeleteWarehouseResponse? = null

        try {
            // The key differs between calls, so a repeated delete after a lost reply is not linked
            // to the first attempt by its key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()

            if (payload.isBlank()) {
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

            decoded = decoder.decodeFromString<DeleteWarehouseResponse?>(payload)

        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Fetches one warehouse by POSTing the request. The URL uses the get segment, while the method
     * name and log text say retrieve.
     */
    override suspend fun retrieve(
        request: RetrieveWarehouseRequest,
        onResult: (RetrieveWarehouseResponse?) -> Unit
    ) {
        val TAG = "WarehouseNetwork"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "get")
        var decoded: RetrieveWarehouseResponse? = null

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "retrieve: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            decoded = decoder.decodeFromString<RetrieveWarehouseResponse?>(payload)

        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Fetches a set of warehouses in one POST. Any failure, including an undecodable body, gives
     * onResult(null), so a caller cannot tell an error from a reply that decodes to null.
     */
    override suspend fun list(
        request: RetrieveWarehousesRequest,
        onResult: (RetrieveWarehousesResponse?) -> Unit
    ) {
        val TAG = "WarehouseNetwork"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "list")
        var decoded: RetrieveWarehousesResponse? = null

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "list: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "list: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "list: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            decoded = decoder.decodeFromString<RetrieveWarehousesResponse?>(payload)

        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "list failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * shared() asks SeldaroKoin for a WarehouseNetwork, so it only works once a Koin definition
     * for this type is registered. Whether it returns the same object each time depends on that
     * definition.
     */
    companion object {
        /**
         * Shared instance resolved from Koin.
         */
        fun shared(): WarehouseNetwork = SeldaroKoin.get()
    }

    // region Suspend variants returning Result

    suspend fun createAsync(request: CreateWarehouseRequest): Result<CreateWarehouseResponse> {
        // The key is generated before the try, so an exception from this step propagates to the
        // caller instead of becoming a Result.failure. Each createAsync call gets its own key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseNetwork"
        val opName = "create"
        // Maps every outcome to a Result. A 2xx reply with a decodable body is a success. A
        // non-2xx reply goes through apiErrorForErrorBody, a blank 2xx body gives empty_response
        // and an undecodable 2xx body gives decode_error. A timeout gives Timeout, I/O and other
        // throwables give network_error, and cancellation is rethrown.
        return try {
            // The URL is resolved inside the try, so a failure while building it becomes a
            // network_error failure rather than an escaped exception.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "create")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured before the body is read so that every ApiError built below
            // carries the original status code.
            val httpStatus = response.status.value
            // Reads the body through the shared capped reader. If that returns a failure, the
            // failure is handed back unchanged, before any status or blank check.
            val payloadResult = response.readCappedResponseBody(tag, opName)
            payloadResult.exceptionOrNull()?.let { return Result.failure(it) }
            // getOrThrow cannot throw at this point, because the failure case has already
            // returned.
            val payload = payloadResult.getOrThrow()

            when {
                // Status is checked before blankness, so a 404 with an empty body goes to
                // apiErrorForErrorBody with an empty payload rather than to empty_response.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$opName: HTTP error ($httpStatus)")
                    Result.failure(apiErrorForErrorBody(httpStatus, payload))
                }
                // Only a 2xx reply reaches this branch; a 204 with no body, for example, becomes
                // Server(empty_response) with status 204 instead of being decoded.
                payload.isBlank() -> {
                    SeldaroLogger.e(tag, "$opName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
                }
                else -> {
                    // Decodes into the non-null type, so a 200 whose body is the JSON literal null
                    // fails to decode and becomes decode_error.
                    try {
                        // Decoded with the raw json so a malformed 2xx body ends up as decode_error.
                        val result = json.decodeFromString<CreateWarehouseResponse>(payload)
                        SeldaroLogger.d(tag, "$opName: success")
                        Result.success(result)
                    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                        // This sits ahead of the generic Exception catch so that a cancellation
                        // raised during decoding is not turned into decode_error.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$opName: 2xx body failed to decode: ${e.message}", e)
                        // The decoder's message is copied into the ApiError text together with the
                        // 2xx status, giving for example decode_error with status 200.
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus))
                    }
                }
            }
        } catch (e: CancellationException) {
            // This catch must stay first. Otherwise the Throwable branch would catch the
            // cancellation and return it as network_error, breaking coroutine cancellation.
            throw e
        } catch (e: ResponseException) {
            // Ktor raises ResponseException for error statuses when response validation is enabled
            // on the client. The mapping, and any logging, are left to
            // apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, tag, opName))
        } catch (e: HttpRequestTimeoutException) {
            // This sits before the IOException catch because Ktor's HttpRequestTimeoutException is
            // an IOException subclass. With the order swapped, timeouts would be reported as
            // network_error.
            SeldaroLogger.e(tag, "$opName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection resets, DNS failures and similar I/O problems become
            // Network(network_error), with a fixed text used when the exception has no message.
            SeldaroLogger.e(tag, "$opName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Catches whatever the earlier branches did not, including Errors. The resulting code
            // is the same as for an I/O failure; only the message text differs.
            SeldaroLogger.e(tag, "$opName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Applies the same mapping as createAsync against the update segment. Because the key is fresh
     * on each call, a caller retrying after a timeout sends a new Idempotency-Key.
     */
    suspend fun updateAsync(request: UpdateWarehouseRequest): Result<UpdateWarehouseResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseNetwork"
        val opName = "update"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "update")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpStatus = response.status.value
            val payloadResult = response.readCappedResponseBody(tag, opName)
            // This return leaves updateAsync itself, as a non-local return from the let lambda,
            // and skips the when below.
            payloadResult.exceptionOrNull()?.let { return Result.failure(it) }
            val payload = payloadResult.getOrThrow()

            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$opName: HTTP error ($httpStatus)")
                    Result.failure(apiErrorForErrorBody(httpStatus, payload))
                }
                payload.isBlank() -> {
                    SeldaroLogger.e(tag, "$opName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
                }
                else -> {
                    try {
                        // Decoded with the raw json so a malformed 2xx body ends up as decode_error.
                        val result = json.decodeFromString<UpdateWarehouseResponse>(payload)
                        SeldaroLogger.d(tag, "$opName: success")
                        Result.success(result)
                    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$opName: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus))
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps a cancelled update from being reported as a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, opName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$opName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$opName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$opName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Applies the same mapping as createAsync against the delete segment. A successful delete must
     * still return a non-blank body that decodes to DeleteWarehouseResponse; otherwise it is
     * reported as empty_response or decode_error.
     */
    suspend fun deleteAsync(request: DeleteWarehouseRequest): Result<DeleteWarehouseResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseNetwork"
        val opName = "delete"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "delete")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpStatus = response.status.value
            val payloadResult = response.readCappedResponseBody(tag, opName)
            payloadResult.exceptionOrNull()?.let { return Result.failure(it) }
            val payload = payloadResult.getOrThrow()

            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$opName: HTTP error ($httpStatus)")
                    // The error body is passed on as read, possibly empty, and
                    // apiErrorForErrorBody decides how to describe it.
                    Result.failure(apiErrorForErrorBody(httpStatus, payload))
                }
                payload.isBlank() -> {
                    SeldaroLogger.e(tag, "$opName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
                }
                else -> {
                    try {
                        // Decoded with the raw json so a malformed 2xx body ends up as decode_error.
                        val result = json.decodeFromString<DeleteWarehouseResponse>(payload)
                        SeldaroLogger.d(tag, "$opName: success")
                        Result.success(result)
                    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$opName: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, opName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$opName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$opName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$opName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Applies the same mapping as createAsync. The URL uses the get segment while opName is
     * retrieve, so logs and errors say retrieve.
     */
    suspend fun retrieveAsync(request: RetrieveWarehouseRequest): Result<RetrieveWarehouseResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseNetwork"
        val opName = "retrieve"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "get")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpStatus = response.status.value
            // tag and opName are passed in so that the reader's own logs and errors are labelled
            // with this operation.
            val payloadResult = response.readCappedResponseBody(tag, opName)
            payloadResult.exceptionOrNull()?.let { return Result.failure(it) }
            val payload = payloadResult.getOrThrow()

            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$opName: HTTP error ($httpStatus)")
                    Result.failure(apiErrorForErrorBody(httpStatus, payload))
                }
                payload.isBlank() -> {
                    SeldaroLogger.e(tag, "$opName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
                }
                else -> {
                    try {
                        // Decoded with the raw json so a malformed 2xx body ends up as decode_error.
                        val result = json.decodeFromString<RetrieveWarehouseResponse>(payload)
                        SeldaroLogger.d(tag, "$opName: success")
                        Result.success(result)
                    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$opName: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, opName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$opName timed out: ${e.message}", e)
            // When the timeout has no message, a fixed text is used, and the exception is kept as
            // the cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$opName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$opName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Applies the same mapping as createAsync against the list segment, decoding into
     * RetrieveWarehousesResponse.
     */
    suspend fun listAsync(request: RetrieveWarehousesRequest): Result<RetrieveWarehousesResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseNetwork"
        val opName = "list"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "list")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpStatus = response.status.value
            val payloadResult = response.readCappedResponseBody(tag, opName)
            payloadResult.exceptionOrNull()?.let { return Result.failure(it) }
            val payload = payloadResult.getOrThrow()

            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$opName: HTTP error ($httpStatus)")
                    Result.failure(apiErrorForErrorBody(httpStatus, payload))
                }
                // A 2xx list reply with no body is reported as an error here, not as an empty
                // list.
                payload.isBlank() -> {
                    SeldaroLogger.e(tag, "$opName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
                }
                else -> {
                    try {
                        // Decoded with the raw json so a malformed 2xx body ends up as decode_error.
                        val result = json.decodeFromString<RetrieveWarehousesResponse>(payload)
                        SeldaroLogger.d(tag, "$opName: success")
                        Result.success(result)
                    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$opName: 2xx body failed to decode: ${e.message}", e)
                        // The decode_error keeps the 2xx status, so callers can see that the
                        // server accepted the call even though the body could not be used.
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus))
                    }
                }
            }
        } catch (e: CancellationException) {
            // As in createAsync, this must precede the Throwable catch so that cancellation still
            // propagates.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, opName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$opName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$opName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$opName failed: ${e.message}", e)
            // This is the last-resort branch. Because it catches Throwable, it must remain the
            // final catch, or it would shadow the specific branches above.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
    // endregion
}
