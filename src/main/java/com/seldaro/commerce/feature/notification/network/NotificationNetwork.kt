/*
 * Sends notification requests to the REST backend as JSON POSTs and turns each reply into a
 * Result, with a callback layer for callers that do not use coroutines. Each of the five
 * operations has a suspend Async method. It builds the endpoint from a shared base path and an
 * operation key, posts with an Idempotency-Key header, reads the body under a cap, checks the
 * status, rejects blank bodies and decodes with the shared Json instance. The callback methods run
 * these on one class-wide scope and collapse any failure to null. Cancellation is rethrown at
 * every catch site, and shared() fetches the instance from Koin's root scope.
 */
package com.seldaro.commerce.feature.notification.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.network.AcceptConnectionRequest
import com.seldaro.core.feature.notification.network.AcceptConnectionResponse
import com.seldaro.core.feature.notification.network.NotificationRetrieveRequest
import com.seldaro.core.feature.notification.network.NotificationRetrieveResponse
import com.seldaro.core.feature.notification.network.SendBulkNotificationRequest
import com.seldaro.core.feature.notification.network.SendNotificationRequest
import com.seldaro.core.feature.notification.network.SendNotificationResponse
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
 * REST client for the notification endpoints. Each callback method launches the
 * matching suspend `*Async` variant and hands its value (or null on failure) to the callback.
 */
class NotificationNetwork : INotificationNetwork {

    /**
     * Class-wide scope for the callback methods. SupervisorJob keeps one failing launch from
     * cancelling the others. With Dispatchers.Default, onResult runs on a background thread, so
     * callers touching UI must switch threads themselves. The logging handler receives whatever
     * escapes a launch, such as an exception thrown by onResult, since the Async methods return
     * failures instead of throwing them, apart from cancellation.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    /**
     * Shared decoder from AppJson used by every Async method, so decoding rules are whatever
     * AppJson configures. It is not used to serialize requests.
     */
    val json: Json = AppJson.json

    /**
     * Thin-callback convenience for a page/workflow that wants a plain callback, while
     * the underlying work stays a `suspend fun` — see [retrieveAsync].
     */
    override fun retrieve(request: NotificationRetrieveRequest, onResult: (NotificationRetrieveResponse?) -> Unit) {
        // getOrNull drops the ApiError, so callers of this form cannot tell a timeout from an HTTP
        // error or a decode failure; call retrieveAsync when the error kind matters.
        scope.launch {
            onResult(retrieveAsync(request).getOrNull())
        }
    }

    /**
     * Same request type as retrieve but resolved against the business retrieval key; null again
     * stands for any failure.
     */
    override fun retrieveForBusiness(request: NotificationRetrieveRequest, onResult: (NotificationRetrieveResponse?) -> Unit) {
        scope.launch {
            onResult(retrieveForBusinessAsync(request).getOrNull())
        }
    }

    /**
     * Each call launches independently, so several sends from one caller may finish, and call
     * back, in any order.
     */
    override fun send(request: SendNotificationRequest, onResult: (SendNotificationResponse?) -> Unit) {
        scope.launch {
            onResult(sendAsync(request).getOrNull())
        }
    }

    /**
     * The callback receives the same response type as send, and null on any failure.
     */
    override fun sendToAll(request: SendBulkNotificationRequest, onResult: (SendNotificationResponse?) -> Unit) {
        scope.launch {
            onResult(sendToAllAsync(request).getOrNull())
        }
    }

    /**
     * A null result covers every failure kind, including a 2xx reply with a blank body.
     */
    override fun acceptConnectionRequest(request: AcceptConnectionRequest, onResult: (AcceptConnectionResponse?) -> Unit) {
        scope.launch {
            onResult(acceptConnectionRequestAsync(request).getOrNull())
        }
    }

    /**
     * Real HTTP implementation: POSTs the request with a fresh idempotency key, decodes a
     * successful body and maps every failure to an [ApiError].
     */
    suspend fun retrieveAsync(request: NotificationRetrieveRequest): Result<NotificationRetrieveResponse> {
        // One key per call: it is created once here, so the header is fixed for this POST, while a
        // second call with an equal request carries a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val operation = "retrieve"
        return try {
            val client = seldaroClient
            // The key string passed here is what distinguishes the operations at this step; all
            // five share the notification base path.
            val resolvedEndpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/", "RETRIEVE_NOTIFICATION")
            val response = client.post(resolvedEndpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // How the request object is serialized depends on how seldaroClient is configured
                // for the JSON content type set above, not on the json field, which is only used
                // for decoding.
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error replies can hand their text to
            // apiErrorForErrorBody. If reading fails, the non-local return ends the method with
            // that failure unchanged, skipping the status and decode steps.
            val body = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            // Any non-2xx status becomes an error built from status and body. For example, a 404
            // with an error body becomes apiErrorForErrorBody(404, body) and never reaches
            // decoding.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with nothing to decode is a failure, not an empty success. A 204, or a 200
            // whose body is only whitespace, yields ApiError.Server with code empty_response and
            // that status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decoding has its own try, so a malformed 2xx body is reported as a decode_error
            // carrying the status. Without it, the error would fall to the outer Throwable branch
            // and be labelled network_error.
            try {
                val decoded = json.decodeFromString(NotificationRetrieveResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same flow as retrieveAsync, differing only in the business retrieval endpoint key and the
     * operation name used in logs and error mapping.
     */
    suspend fun retrieveForBusinessAsync(request: NotificationRetrieveRequest): Result<NotificationRetrieveResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val operation = "retrieveForBusiness"
        return try {
            val client = seldaroClient
            val resolvedEndpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/", "RETRIEVE_BUSINESS_NOTIFICATION")
            val response = client.post(resolvedEndpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // As in retrieveAsync, a failed body read returns at once with that failure, before
            // the status is looked at.
            val body = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Reuses NotificationRetrieveResponse, so personal and business retrieval decode
                // into one response shape.
                val decoded = json.decodeFromString(NotificationRetrieveResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so cancelling the caller's coroutine is not reported as a network failure.
            throw cancellation
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Posts a single SendNotificationRequest under the SEND_NOTIFICATION key and decodes a
     * SendNotificationResponse; status, blank-body and exception handling match retrieveAsync.
     */
    suspend fun sendAsync(request: SendNotificationRequest): Result<SendNotificationResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val operation = "send"
        return try {
            val client = seldaroClient
            val resolvedEndpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/", "SEND_NOTIFICATION")
            val response = client.post(resolvedEndpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A successful send with no reply body still counts as a failure here, so the caller
            // gets empty_response rather than a response object.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString(SendNotificationResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Bulk counterpart of sendAsync. It takes a SendBulkNotificationRequest, targets
     * SEND_BUSINESS_NOTIFICATION, and returns the same SendNotificationResponse type.
     */
    suspend fun sendToAllAsync(request: SendBulkNotificationRequest): Result<SendNotificationResponse> {
        // A fresh key per call, so each sendToAll call sends its own Idempotency-Key value.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val operation = "sendToAll"
        return try {
            val client = seldaroClient
            val resolvedEndpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/", "SEND_BUSINESS_NOTIFICATION")
            val response = client.post(resolvedEndpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Decoded with the same serializer as sendAsync, since both operations share one
                // response type.
                val decoded = json.decodeFromString(SendNotificationResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Targets the connection-acceptance key under the notification base path and decodes an
     * AcceptConnectionResponse. Status, blank-body and exception handling match the other Async
     * methods.
     */
    suspend fun acceptConnectionRequestAsync(request: AcceptConnectionRequest): Result<AcceptConnectionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val operation = "acceptConnectionRequest"
        return try {
            val client = seldaroClient
            val resolvedEndpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/", "ACCEPT_CONNECTION_REQUEST")
            val response = client.post(resolvedEndpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The operation name passed here labels this method's log lines and any error built
            // from a failed read.
            val body = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString(AcceptConnectionResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: ResponseException) {
            // The operation name handed to the mapper is acceptConnectionRequest, so errors from
            // this call can be told apart from the other four.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Log tag used by every method and passed as the tag to the body reader and error mappers.
         */
        private const val TAG = "NotificationNetwork"

        /**
         * Resolves the instance from Koin's root scope, taking the type from the return type. Koin
         * must already be started with a NotificationNetwork definition, or the lookup throws.
         */
        fun shared(): NotificationNetwork {
            val koin = SeldaroKoin
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }
}
