/*
 * Wraps the four notification-config REST actions (create, update, retrieve and delete) in two
 * calling styles that share one Ktor client, one JSON instance and one URL builder. Each call
 * resolves its URL through configUrl, stamps a newly generated Idempotency-Key, posts the
 * JSON-encoded request, then reads the body and checks the HTTP status before decoding. The
 * callback methods run in this class's own coroutine scope and reduce failures to a null result.
 * The suspend *Async methods run in the caller's coroutine and sort failures into ApiError kinds.
 * Retrieve differs only in building its request from two strings and decoding a list response.
 */
package com.seldaro.commerce.feature.notification.config.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.config.network.CreateNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.DeleteNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.NotificationConfigListResponse
import com.seldaro.core.feature.notification.config.network.NotificationConfigResponse
import com.seldaro.core.feature.notification.config.network.RetrieveNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.UpdateNotificationConfigRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * Ktor implementation of [INotificationConfigNetwork]. Posts JSON to
 * `/api/notification/config/<action>` on the REST endpoint resolved by [SeldaroConfig]:
 * create / update / delete return a [NotificationConfigResponse]; retrieve returns a
 * [NotificationConfigListResponse]. Each call sends a fresh `Idempotency-Key` header.
 *
 * Resolved via `NotificationConfigNetwork.shared()`. The callback methods log and emit `null`
 * on failure; the `*Async` variants return a [Result] carrying an [ApiError] instead.
 *
 * Callbacks are invoked on [Dispatchers.Default]; hand off to the main dispatcher in your
 * callback if you need UI work.
 */
class NotificationConfigNetwork : INotificationConfigNetwork {

    /**
     * TAG is the single log tag for this class; it also names the exception handler installed on
     * the scope.
     */
    companion object {
        private const val TAG = "NotificationConfigNetwork"

        /**
         * Looks the instance up in the Koin graph on every call, so whether callers share one
         * instance depends on how the module binds it; Koin's get throws if no definition is
         * registered.
         */
        fun shared(): NotificationConfigNetwork =
            KoinPlatform.getKoin().get<NotificationConfigNetwork>()
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the other in-flight callback requests,
     * Dispatchers.Default is why callbacks arrive off the main thread, and the logging handler
     * catches anything that escapes a launch body's own try/catch.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * The same JSON configuration serves both encoding requests and decoding responses, so any
     * leniency or unknown-key settings in AppJson apply to both directions.
     */
    internal val json = AppJson.json

    /**
     * Only the action segment varies per method; for example, configUrl("retrieve") asks
     * SeldaroConfig for the endpoint built from "/api/notification/config/" and "retrieve".
     */
    internal fun configUrl(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/config/", action)

    /**
     * Returns immediately and delivers the outcome later through onResult, which receives either
     * the decoded response or null for any blank body, non-2xx status or thrown error.
     */
    override fun create(
        request: CreateNotificationConfigRequest,
        onResult: (NotificationConfigResponse?) -> Unit
    ) {
        // Each call launches an independent coroutine in the shared scope, so concurrent calls are
        // not ordered relative to each other and their callbacks may arrive in any order.
        scope.launch {
            try {
                // The key is generated per invocation, so calling create again for the same
                // request sends a different key rather than replaying the first one.
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(configUrl("create")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(json.encodeToString(CreateNotificationConfigRequest.serializer(), request))
                }
                // The whole body is read as text here with no size limit, unlike the *Async path,
                // which goes through readCappedResponseBody.
                val body = response.bodyAsText()
                // The blank check runs before the status check, so a non-2xx reply with an empty
                // body is logged as a missing payload rather than as an HTTP error; both end in
                // onResult(null).
                if (body.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "create: success")
                // A non-2xx status with a non-blank body is discarded after logging the code; the
                // error body is never parsed on this path.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The nullable serializer lets a literal JSON null body decode to null, so a 2xx
                // reply of "null" reaches onResult as null; malformed JSON throws instead and is
                // handled by the catch below.
                onResult(
                    json.decodeFromString(
                        NotificationConfigResponse.serializer().nullable, body
                    )
                )
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine ends as cancelled; swallowing it here
                // would also turn a cancelled request into a spurious onResult(null).
                if (t is kotlinx.coroutines.CancellationException) throw t
                SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Identical in flow to create, differing only in the "update" action segment and the request
     * serializer.
     */
    override fun update(
        request: UpdateNotificationConfigRequest,
        onResult: (NotificationConfigResponse?) -> Unit
    ) {
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(configUrl("update")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(json.encodeToString(UpdateNotificationConfigRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "update: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(
                    json.decodeFromString(
                        NotificationConfigResponse.serializer().nullable, body
                    )
                )
            } catch (t: Throwable) {
                if (t is kotlinx.coroutines.CancellationException) throw t
                SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Unlike the other callbacks, it takes raw businessId and provider values and wraps them
     * itself, and it delivers a list response.
     */
    override fun retrieve(
        businessId: String,
        provider: String,
        onResult: (NotificationConfigListResponse?) -> Unit
    ) {
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                // The request object is built inside the try, so any failure while constructing it
                // is logged and reported as null like a network error.
                val request = RetrieveNotificationConfigRequest(businessId, provider)
                val response: HttpResponse = seldaroClient.post(configUrl("retrieve")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(json.encodeToString(RetrieveNotificationConfigRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "retrieve: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(
                    json.decodeFromString(
                        NotificationConfigListResponse.serializer().nullable, body
                    )
                )
            } catch (t: Throwable) {
                if (t is kotlinx.coroutines.CancellationException) throw t
                SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Identical in flow to create, differing only in the "delete" action segment and the request
     * serializer; the server's reply is decoded as a single config response.
     */
    override fun delete(
        request: DeleteNotificationConfigRequest,
        onResult: (NotificationConfigResponse?) -> Unit
    ) {
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(configUrl("delete")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(json.encodeToString(DeleteNotificationConfigRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "delete: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "delete: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(
                    json.decodeFromString(
                        NotificationConfigResponse.serializer().nullable, body
                    )
                )
            } catch (t: Throwable) {
                if (t is kotlinx.coroutines.CancellationException) throw t
                SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    // region suspend async API

    suspend fun createAsync(request: CreateNotificationConfigRequest): Result<NotificationConfigResponse> {
        // The action string is reused for the URL, for every log line and for the error mappers,
        // so all three stay consistent when this code is copied for another endpoint.
        val action = "create"
        // The key is created outside the try, so a failure in IdempotencyKey.fresh propagates to
        // the caller instead of becoming a Result.failure.
        val key = IdempotencyKey.fresh()
        // The try is the method's single result expression; every path either returns a Result or
        // rethrows cancellation.
        return try {
            val response: HttpResponse = seldaroClient.post(configUrl(action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(CreateNotificationConfigRequest.serializer(), request))
            }
            val statusCode = response.status.value
            // getOrElse runs an inline lambda, so this return exits createAsync itself with the
            // failure from readCappedResponseBody rather than yielding a value for body.
            val body = readCappedResponseBody(response, TAG, action).getOrElse { return Result.failure(it) }
            // Status is checked before blankness so error replies go to apiErrorForErrorBody even
            // when empty; for example, a 500 with a blank body becomes whatever that mapper builds
            // for 500, not "empty_response".
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // Reached only on 2xx; a 204 with no content, for example, becomes ApiError.Server
            // with code "empty_response" and status 204, because a non-null result type cannot
            // carry an absent body.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$action: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode
                    )
                )
            }
            // Decoding has its own try so a malformed 2xx body is reported as a server
            // decode_error carrying the status code, instead of falling through to the outer catch
            // and being labelled a network error.
            val decoded = try {
                json.decodeFromString(NotificationConfigResponse.serializer(), body)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // CancellationException is an Exception subtype, so it has to be caught before the
                // generic Exception branch below or a cancellation during decoding would be
                // reported as a decode failure.
                throw e
            } catch (e: Exception) {
                // The log text notes the status was 2xx, which separates these failures from HTTP
                // errors in the logs.
                SeldaroLogger.e(TAG, "$action: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode
                    )
                )
            }
            SeldaroLogger.d(TAG, "$action: success")
            Result.success(decoded)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown first for the same reason as the inner catch; every later branch would
            // otherwise capture cancellation and return it as an ordinary failure.
            throw e
        } catch (e: ResponseException) {
            // Exceptions the client raises for HTTP error responses are mapped by
            // apiErrorForResponseException, which also receives the tag and action for its own
            // logging.
            Result.failure(apiErrorForResponseException(e, TAG, action))
        } catch (e: HttpRequestTimeoutException) {
            // Placed ahead of the IOException branch, so a timeout maps to ApiError.Timeout even
            // if the timeout type is itself an I/O exception.
            SeldaroLogger.e(TAG, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Socket and connection failures become ApiError.Network with the fixed code
            // "network_error", with a fallback message when the exception carries none.
            SeldaroLogger.e(TAG, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // The last branch catches everything else, such as an encoding error in setBody, and
            // also labels it "network_error", so callers cannot tell it from a real I/O failure by
            // code alone.
            SeldaroLogger.e(TAG, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Identical in flow to createAsync, differing only in the "update" action and the request
     * serializer.
     */
    suspend fun updateAsync(request: UpdateNotificationConfigRequest): Result<NotificationConfigResponse> {
        val action = "update"
        // Also generated outside the try, so its failure propagates instead of becoming a failed
        // Result.
        val key = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse = seldaroClient.post(configUrl(action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(UpdateNotificationConfigRequest.serializer(), request))
            }
            val statusCode = response.status.value
            // A failure inside readCappedResponseBody returns straight out of updateAsync through
            // the inline getOrElse lambda.
            val body = readCappedResponseBody(response, TAG, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // Only 2xx replies reach this point; a blank one is reported as "empty_response" with
            // its actual status code.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$action: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode
                    )
                )
            }
            // A malformed 2xx body produces "decode_error" with the exception message embedded in
            // the error text.
            val decoded = try {
                json.decodeFromString(NotificationConfigResponse.serializer(), body)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$action: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode
                    )
                )
            }
            SeldaroLogger.d(TAG, "$action: success")
            Result.success(decoded)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Error-status exceptions thrown by the client go through the shared mapper with
            // action "update".
            Result.failure(apiErrorForResponseException(e, TAG, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Builds its request from businessId and provider, and on success returns the decoded list
     * response instead of a single config.
     */
    suspend fun retrieveAsync(businessId: String, provider: String): Result<NotificationConfigListResponse> {
        val action = "retrieve"
        val key = IdempotencyKey.fresh()
        return try {
            // Unlike the key, the request is built inside the try, so a failure here becomes
            // ApiError.Network through the last catch branch.
            val request = RetrieveNotificationConfigRequest(businessId, provider)
            val response: HttpResponse = seldaroClient.post(configUrl(action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(RetrieveNotificationConfigRequest.serializer(), request))
            }
            val statusCode = response.status.value
            // The capped read applies here as in the other async methods; its failure exits
            // retrieveAsync immediately.
            val body = readCappedResponseBody(response, TAG, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$action: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode
                    )
                )
            }
            val decoded = try {
                // Decodes with the non-null list serializer, so a literal JSON null body fails and
                // becomes "decode_error" rather than a null success.
                json.decodeFromString(NotificationConfigListResponse.serializer(), body)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$action: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode
                    )
                )
            }
            SeldaroLogger.d(TAG, "$action: success")
            Result.success(decoded)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Identical in flow to createAsync, differing only in the "delete" action and the request
     * serializer; success carries a single decoded config response.
     */
    suspend fun deleteAsync(request: DeleteNotificationConfigRequest): Result<NotificationConfigResponse> {
        val action = "delete"
        val key = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse = seldaroClient.post(configUrl(action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(DeleteNotificationConfigRequest.serializer(), request))
            }
            val statusCode = response.status.value
            // The body is read before the status check so error replies can be passed to
            // apiErrorForErrorBody with their text.
            val body = readCappedResponseBody(response, TAG, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$action: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode
                    )
                )
            }
            val decoded = try {
                // As in the other async methods, the non-null serializer turns a JSON null body
                // into a decode_error failure.
                json.decodeFromString(NotificationConfigResponse.serializer(), body)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$action: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode
                    )
                )
            }
            SeldaroLogger.d(TAG, "$action: success")
            Result.success(decoded)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Thrown HTTP-error responses are mapped the same way as for the other actions, tagged
            // with "delete".
            Result.failure(apiErrorForResponseException(e, TAG, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$action failed: ${t.message}", t)
            // Any remaining throwable becomes a failed Result, so deleteAsync itself throws only
            // for cancellation or a failure while creating the key.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    // endregion
}
