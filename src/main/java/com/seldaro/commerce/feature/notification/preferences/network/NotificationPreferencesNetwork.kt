/*
 * Wraps the notification-preferences REST endpoints in two styles. Callback methods launch on a
 * private coroutine scope and hand the caller a parsed response or null. Suspend Async methods
 * return a Result holding either the parsed response or an ApiError. Every method builds its URL
 * with apiUrl from a fixed action name, sends a JSON POST with a newly minted Idempotency-Key
 * header through the shared seldaroClient, and decodes with AppJson. The Async methods read the
 * body through readCappedResponseBody and keep status errors, blank bodies, decode failures,
 * timeouts and I/O failures apart, while coroutine cancellation is rethrown everywhere rather than
 * turned into a result.
 */
package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationPreferencesRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationPreferencesRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelResponse
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationChannelRequest
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.notification.preferences.network.DeleteNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelListResponse
import kotlinx.serialization.builtins.nullable
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import com.seldaro.core.feature.notification.preferences.network.RetrieveNotificationPreferencesRequest
import io.ktor.client.request.preparePost
import io.ktor.client.request.HttpRequestBuilder
import com.seldaro.core.feature.notification.preferences.network.RetrieveNotificationChannelsRequest

/**
 * The only instance state is the coroutine scope and the Json reference, so concurrent calls on
 * one instance share nothing else here besides the global seldaroClient.
 */
class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    companion object {
        /**
         * Used by the scope's exception handler and by updatePreferencesAsync; the other methods
         * pass the same text as a string literal, so renaming it changes only those two uses.
         */
        private const val TAG = "NotificationPreferencesNetwork"
        /**
         * Resolves the instance from the global Koin container, so Koin must already be started
         * with a definition for this class or the lookup fails at the first call.
         */
        fun shared(): NotificationPreferencesNetwork = KoinPlatform.getKoin().get()
    }
    /**
     * Every decode in this class goes through this one instance, so a change to the AppJson
     * configuration changes how every response here is parsed.
     */
    val json: Json = AppJson.json

    /**
     * Scope for the callback methods. SupervisorJob keeps one failed launch from cancelling the
     * others. Dispatchers.Default means onResult is invoked on a background thread, so a caller
     * that touches UI must switch threads itself. Nothing in this class cancels the scope, so
     * launched calls run until they finish.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Joins the fixed path prefix with an action name such as "CREATE_CHANNEL" through
     * SeldaroConfig; the action string is the only thing that tells one endpoint from another in
     * this class.
     */
    internal fun apiUrl(action: String) = SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/preferences/", action)

    /**
     * Callback form of create. Steps run in a fixed order: a blank body ends with null before the
     * status is examined, a non-2xx status then yields null, and only a 2xx non-blank body is
     * decoded. The target type is nullable, so a 200 whose body is the JSON literal null reaches
     * onResult as null without any error log, while malformed JSON throws and ends in the catch.
     */
    override fun createPreferences(request : CreateNotificationPreferencesRequest, onResult: (NotificationPreferencesResponse?) -> Unit) {
        scope.launch {
            try {
                // One key is minted per method call and nothing here keeps it, so calling
                // createPreferences a second time sends the header with the result of a new
                // IdempotencyKey.fresh() call.
                val key = IdempotencyKey.fresh()
                val endpoint = apiUrl("CREATE_PREFERENCES")
                // The explicit method line restates what post already sets; setBody hands the
                // request object to the client, which must be able to turn it into JSON for the
                // content type set here.
                val response: HttpResponse = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                // bodyAsText reads the whole body into a string with no size cap; the Async
                // methods go through readCappedResponseBody instead.
                val raw = response.bodyAsText()
                if (raw.isBlank()) {
                    SeldaroLogger.e(TAG, "createPreferences: null response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "createPreferences: success")
                // Any non-2xx status becomes null even when the server sent an error body, so the
                // caller receives the same null for an HTTP error, a blank body and a thrown
                // exception.
                val parsed = if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "createPreferences: HTTP ${response.status.value}")
                    null
                } else {
                    json.decodeFromString<NotificationPreferencesResponse?>(raw)
                }
                onResult(parsed)
            } catch (e: CancellationException) {
                // On the JVM the imported java.util.concurrent.CancellationException is the type
                // that kotlinx.coroutines.CancellationException aliases, so rethrowing here lets
                // cancellation end the coroutine instead of calling onResult(null).
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "createPreferences failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as createPreferences against UPDATE_PREFERENCES: blank is checked before status,
     * and a 2xx body of the JSON literal null also arrives as null.
     */
    override fun updatePreferences(request : UpdateNotificationPreferencesRequest, onResult: (NotificationPreferencesResponse?) -> Unit) {
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val endpoint = apiUrl("UPDATE_PREFERENCES")
                val response: HttpResponse = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val raw = response.bodyAsText()
                if (raw.isBlank()) {
                    SeldaroLogger.e(TAG, "updatePreferences: null response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "updatePreferences: success")
                val parsed = if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "updatePreferences: HTTP ${response.status.value}")
                    null
                } else {
                    // Nullable reified target, so the literal null decodes without throwing; a
                    // syntax error throws and is turned into onResult(null) by the Throwable
                    // clause.
                    json.decodeFromString<NotificationPreferencesResponse?>(raw)
                }
                onResult(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "updatePreferences failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // Calls run on the class scope and report their result through a callback; null stands for a
    // blank body, a failed status or an error.

    override fun retrievePreferences(userId: String, onResult: (NotificationPreferencesResponse?) -> Unit) {
        // The same POST to RETRIEVE_PREFERENCES with a userId body as retrievePreferencesAsync.
        scope.launch { retrievePreferencesCall(userId, onResult) }
    }

    /**
     * Callback create for channels. It returns early on a non-2xx status instead of assigning null
     * to a variable, which gives the caller the same null as the preference methods.
     */
    override fun createChannel(request: CreateNotificationChannelRequest, onResult: (NotificationChannelResponse?) -> Unit) {
        scope.launch {
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(apiUrl("CREATE_CHANNEL"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()

                // Checked before the status, so a 500 with an empty body logs "null response"
                // instead of its HTTP code.
                if (body.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "createChannel: null response")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d("NotificationPreferencesNetwork", "createChannel: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "createChannel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // Decoded as a nullable type, so a body of null reaches onResult as null; a decode
                // exception falls into the catch below and also yields null.
                onResult(json.decodeFromString<NotificationChannelResponse?>(body))
            } catch (e: Throwable) {
                // One Throwable clause that rethrows cancellation first behaves like a separate
                // CancellationException clause placed ahead of it.
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("NotificationPreferencesNetwork", "createChannel failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Mirror of createChannel against UPDATE_CHANNEL, with the same blank-then-status order and
     * the same nullable decode.
     */
    override fun updateChannel(request: UpdateNotificationChannelRequest, onResult: (NotificationChannelResponse?) -> Unit) {
        scope.launch {
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(apiUrl("UPDATE_CHANNEL"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()

                if (body.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "updateChannel: null response")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d("NotificationPreferencesNetwork", "updateChannel: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "updateChannel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString<NotificationChannelResponse?>(body))
            } catch (e: Throwable) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("NotificationPreferencesNetwork", "updateChannel failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override fun retrieveChannels(
        businessId: String,
        type: String,
        onResult: (NotificationChannelListResponse?) -> Unit
    ) {
        // Only moves the call onto the class scope with the same three arguments; what the caller
        // receives on errors is decided inside retrieveChannelsCall.
        scope.launch { retrieveChannelsCall(businessId, type, onResult) }
    }

    /**
     * Deletes a channel registration.
     *
     * POSTs the request to the DELETE_CHANNEL endpoint. On a blank response, a non-success
     * status or any exception, [onResult] is called with null.
     */
    override fun deleteChannel(
        request: DeleteNotificationChannelRequest,
        onResult: (NotificationChannelResponse?) -> Unit
    ) {
        // Runs on the class scope like the other callback methods, so onResult is called on a
        // Default-dispatcher thread.
        scope.launch {
            try {
                // Every DELETE_CHANNEL POST carries a fresh Idempotency-Key.
                val key = IdempotencyKey.fresh()
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(apiUrl("DELETE_CHANNEL"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }

                val responseText = response.bodyAsText()

                // Blank is tested before status here too, so an empty body on any status is logged
                // as "null response".
                if (responseText.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "deleteChannel: null response")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d("NotificationPreferencesNetwork", "deleteChannel: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "deleteChannel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // serializer().nullable is the explicit form of the nullable reified type used by
                // the other callback methods: a body of null decodes to null rather than throwing.
                val decoded = json.decodeFromString(
                    NotificationChannelResponse.serializer().nullable,
                    responseText
                )
                onResult(decoded)

            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("NotificationPreferencesNetwork", "deleteChannel failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // Sends the create request, reads the capped body and maps each outcome to a Result.
    override suspend fun createPreferencesAsync(
        request: CreateNotificationPreferencesRequest,
    ): Result<NotificationPreferencesResponse> {
        // The key is taken before the try, so it exists even if building or sending the request
        // throws; it is not used again after the single send.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationPreferencesNetwork"
        // tag and op are passed to readCappedResponseBody and apiErrorForResponseException and
        // appear in every log line, so all output from one call carries the same operation name.
        val op = "createPreferences"
        return try {
            // post(url) { } sets the POST method itself, so unlike the callback methods no
            // explicit method line is needed.
            val response = seldaroClient.post(apiUrl("CREATE_PREFERENCES")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // getOrElse is inline, so the return inside its lambda leaves createPreferencesAsync
            // with the capped read's own failure unchanged; the checks below only run when a body
            // was read.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            // Status comes before blankness: a 404 with an empty body becomes
            // apiErrorForErrorBody(404, ""), while a 204 with an empty body passes here and
            // becomes empty_response with httpCode 204.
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
            // Only Exception is caught, so any decode problem becomes ApiError.Server with code
            // decode_error and the 2xx status. The serializer is not nullable, so a body of null
            // fails here instead of producing a value.
            try {
                val decoded = json.decodeFromString(NotificationPreferencesResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the broad clauses below, which would otherwise
            // report it as a Network failure.
            throw e
        } catch (e: ResponseException) {
            // Ktor throws ResponseException for error statuses when the client is set to validate
            // responses; such a failure is mapped here by apiErrorForResponseException, not by the
            // status check above.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Placed before the IOException clause, so a timeout that is also an IOException is
            // still reported as ApiError.Timeout; a null message falls back to the fixed text.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Plain I/O failures keep the code network_error but get their own fallback message,
            // which tells them apart from the final catch-all.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything not matched above, such as a failure to serialize the request, also ends as
            // ApiError.Network with code network_error.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same outcome mapping as createPreferencesAsync against UPDATE_PREFERENCES, but it logs under
     * the companion TAG instead of a local literal.
     */
    override suspend fun updatePreferencesAsync(
        request: UpdateNotificationPreferencesRequest
    ): Result<NotificationPreferencesResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "updatePreferences"
        return try {
            val response =
                seldaroClient.post(apiUrl("UPDATE_PREFERENCES")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val status = response.status.value
            // A failed capped read is returned as it came, before the status is looked at, so no
            // HTTP-error log line is written for it.
            val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // Decode failures of a 2xx body are reported as server errors, not network errors.
            try {
                // Reified non-null target, equivalent to passing
                // NotificationPreferencesResponse.serializer() as createPreferencesAsync does; a
                // body of null therefore becomes decode_error.
                val decoded = json.decodeFromString<NotificationPreferencesResponse>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Wraps userId in a RetrieveNotificationPreferencesRequest and posts it to
     * RETRIEVE_PREFERENCES. It maps outcomes like the other Async methods, written as a when over
     * the status rather than early returns.
     */
    override suspend fun retrievePreferencesAsync(userId: String): Result<NotificationPreferencesResponse> {
        val tag = "NotificationPreferencesNetwork"
        val operation = "retrievePreferences"
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // preparePost only builds the statement; nothing goes over the network until execute()
            // runs below.
            val statement = seldaroClient.preparePost(apiUrl("RETRIEVE_PREFERENCES")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)

                setBody(RetrieveNotificationPreferencesRequest(userId))
            }
            // execute() without a block sends the request once and returns the response, so the
            // capped read below works on it exactly as on a post result.
            val response = statement.execute()
            val statusCode = response.status.value

            // The body is read for every status because both the success branch and the error
            // branch need it.
            val responseText = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            when {
                // Inside the success branch the blank check runs first; isBlank also treats
                // whitespace as blank, so a 200 whose body is only spaces yields empty_response
                // rather than decode_error.
                response.status.isSuccess() -> {
                    if (responseText.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        return Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpCode = statusCode
                            )
                        )
                    }
                    try {
                        val responseModel = json.decodeFromString(
                            NotificationPreferencesResponse.serializer(),
                            responseText
                        )
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(responseModel)
                    } catch (cause: kotlinx.coroutines.CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${cause.message}", cause)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${cause.message}",
                                httpCode = statusCode
                            )
                        )
                    }
                }

                else -> {
                    // Every status outside 2xx lands here, and apiErrorForErrorBody decides the
                    // ApiError from the status code and the body text.
                    SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, responseText))
                }
            }
        } catch (cause: kotlinx.coroutines.CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, tag, operation))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(cause = cause, message = cause.message ?: "Request timed out"))
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network I/O error", cause = cause))
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${cause.message}", cause)
            Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network request failed", cause = cause))
        }
    }

    /**
     * Same outcome mapping as the preference Async methods, but the try is a statement rather than
     * an expression, so every path needs its own explicit return.
     */
    override suspend fun createChannelAsync(
        request: CreateNotificationChannelRequest,
    ): Result<NotificationChannelResponse> {
        // The idempotency key is minted once, before the request is sent.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationPreferencesNetwork"
        try {
            val response = seldaroClient.post(apiUrl("CREATE_CHANNEL")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // Kept as a Result first; a failed read leaves the method on the next line with its
            // original exception.
            val bodyResult = readCappedResponseBody(response, tag, "createChannel")
            val bodyText = bodyResult.getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "createChannel: HTTP error ($statusCode)")
                return Result.failure(
                    apiErrorForErrorBody(statusCode, bodyText),
                )
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "createChannel: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    ),
                )
            }
            try {
                // The declared type selects the reified target, a non-null
                // NotificationChannelResponse, so a body of null is reported as decode_error with
                // the 2xx status.
                val result: NotificationChannelResponse = json.decodeFromString(bodyText)
                SeldaroLogger.d(tag, "createChannel: success")
                return Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (decodeError: Exception) {
                SeldaroLogger.e(tag, "createChannel: 2xx body failed to decode: ${decodeError.message}", decodeError)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeError.message}",
                        httpCode = statusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Error-status exceptions raised by the client are mapped with the literal operation
            // name, matching the name used in this method's log lines.
            return Result.failure(apiErrorForResponseException(e, tag, "createChannel"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "createChannel timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "createChannel I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "createChannel failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }

    /**
     * Notification-preferences network client.
     */

    override suspend fun updateChannelAsync(
        request: UpdateNotificationChannelRequest,
    ): Result<NotificationChannelResponse> {
        // Fresh key per request, sent as the "Idempotency-Key" header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationPreferencesNetwork"
        val operation = "updateChannel"
        return try {
            // Builds the request step by step on an HttpRequestBuilder; post(builder) sends it as
            // a POST, giving the same URL, headers and body as the lambda form used elsewhere.
            val builder = HttpRequestBuilder()
            builder.method = HttpMethod.Post
            builder.url(apiUrl("UPDATE_CHANNEL"))
            builder.contentType(ContentType.Application.Json)
            builder.header("Idempotency-Key", idempotencyKey)
            builder.setBody(request)
            val response: HttpResponse = seldaroClient.post(builder)
            val status = response.status.value
            // Capped body read.
            val bodyResult = response.readCappedResponseBody(tag = tag, method = operation)
            // Works like getOrElse with a return: a failed read is forwarded with its own
            // exception, and the !! holds because isFailure guarantees exceptionOrNull is set.
            if (bodyResult.isFailure) return Result.failure(bodyResult.exceptionOrNull()!!)
            val body = bodyResult.getOrThrow()
            // This if-else is the value of the try, so each branch must end in a Result. Status is
            // checked first, then blankness, then decoding, the same order as the other Async
            // methods.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, body))
            } else {
                if (body.isBlank()) {
                    // A 2xx with an empty body is treated as a server error.
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<NotificationChannelResponse>(body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = status,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Extension-call form of apiErrorForResponseException, given the same exception, tag
            // and operation as the function-call form used by the other methods.
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Low-level I/O failures.
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }

    /**
     * Retrieves the supported notification channels for a business.
     * Every failure is mapped to an ApiError wrapped in a failed Result.
     */
    override suspend fun retrieveChannelsAsync(
        businessId: String,
        type: String
    ): Result<NotificationChannelListResponse> {
        // Even this lookup carries its own Idempotency-Key and goes out as a POST, with businessId
        // and type sent in the JSON body rather than in the URL.
        val key = IdempotencyKey.fresh()
        val logTag = "NotificationPreferencesNetwork"
        val action = "retrieveChannels"
        return try {
            val client = seldaroClient
            val endpoint = apiUrl("RETRIEVE_CHANNELS")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                // Both strings go into the body as given; nothing here checks them for empty
                // values, so any such check is left to the server's response.
                setBody(
                    RetrieveNotificationChannelsRequest(
                        businessId = businessId,
                        type = type
                    )
                )
            }
            val status = response.status.value
            // Read before the status check so that an error body still reaches
            // apiErrorForErrorBody below.
            val body = readCappedResponseBody(response, logTag, action)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // Decodes the list wrapper with its non-null serializer; a body of null or
                // malformed JSON becomes decode_error with the 2xx status.
                val decoded = json.decodeFromString(NotificationChannelListResponse.serializer(), body)
                SeldaroLogger.d(logTag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$action timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$action I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$action failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }

    /**
     * Deletes a notification channel. Failures other than cancellation are returned as a failed [Result].
     */
    public override suspend fun deleteChannelAsync(
        request: DeleteNotificationChannelRequest,
    ): Result<NotificationChannelResponse> {
        // Same mapping as createChannelAsync against DELETE_CHANNEL; the outer try is a statement,
        // and the inner return try makes the decode outcome the method's value.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationPreferencesNetwork"
        val operation = "deleteChannel"
        try {
            val response = seldaroClient.post(apiUrl("DELETE_CHANNEL")) {
                this.contentType(ContentType.Application.Json)
                this.header("Idempotency-Key", idempotencyKey)
                this.setBody(request)
            }
            val statusCode = response.status.value
            // Extension form of the capped read; a failure leaves the method at once through the
            // inline getOrElse.
            val body = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                // Non-2xx statuses are mapped from the body, so a delete that the server rejects
                // comes back as whatever ApiError apiErrorForErrorBody builds, never as
                // decode_error.
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode
                    )
                )
            }
            return try {
                val decoded = json.decodeFromString<NotificationChannelResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the broad clauses so a cancelled delete ends the coroutine instead
            // of returning a Network failure.
            throw e
        } catch (e: ResponseException) {
            // Same extension-call form as in updateChannelAsync, turning an error-status exception
            // into an ApiError tagged with deleteChannel.
            return Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            // I/O failures during the delete are reported with code network_error; a null message
            // is replaced by the fixed I/O text.
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            // Catch-all for anything not matched above, reported with the generic network fallback
            // message.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }
}
