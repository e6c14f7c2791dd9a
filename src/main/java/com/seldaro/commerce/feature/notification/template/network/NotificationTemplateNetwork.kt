/*
 * Sends notification template actions to the backend over REST: every action POSTs its JSON
 * request, with an Idempotency-Key header, to an endpoint built from the template base path and
 * the action name. Each action exists in two forms. The callback form hands the decoded body or
 * null to onResult. The Async form returns a Result whose failures are ApiError values, so callers
 * can tell HTTP errors, empty or undecodable bodies, timeouts and I/O failures apart. The methods
 * keep no mutable state of their own; they share the companion constants, seldaroClient and the
 * decoder, and all of them rethrow coroutine cancellation instead of reporting it as a failure.
 */
package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.notification.template.network.CreateNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
import com.seldaro.core.feature.notification.template.network.UpdateNotificationTemplateRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform
import com.seldaro.core.feature.notification.template.network.DeleteNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateListResponse
import com.seldaro.core.feature.notification.template.network.RetrieveNotificationTemplateRequest
import kotlinx.serialization.builtins.nullable
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.notification.template.network.NotificationTemplateRenderResponse
import com.seldaro.core.feature.notification.template.network.PreviewNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.RenderNotificationTemplateRequest
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod

/**
 * Implements INotificationTemplateNetwork on top of BaseNetwork. Each method builds its own
 * request, so calls are independent and may run concurrently without ordering requirements between
 * them.
 */
class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    companion object {
        /**
         * Only the callback create and update methods log under this constant; the other methods
         * pass the same text as a literal or local value, so renaming this changes the log tag of
         * those two methods only.
         */
        private val TAG = "NotificationTemplateNetwork"
        /**
         * Passed to getRestApiEndPointFor together with the action name, so "create" addresses the
         * create endpoint under this prefix.
         */
        private const val BASE_PATH = "/api/notification/template/"

        /**
         * Resolves the instance from the global Koin container, so a NotificationTemplateNetwork
         * definition must be registered before the first call; Koin's get throws when no
         * definition exists.
         */
        fun shared(): NotificationTemplateNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * SeldaroConfig.shared() is read on every call, so each request uses whatever endpoint
     * configuration is current at the moment it is built.
     */
    private fun url(action: String) =
        SeldaroConfig.shared().getRestApiEndPointFor(BASE_PATH, action)

    /**
     * Callback variant: every path ends in onResult, with null standing for a blank body, a
     * non-2xx status, a decode failure or a transport error; the caller cannot tell these apart,
     * which is what the Async variant is for.
     */
    override suspend fun create(
        request: CreateNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit
    ) {
        try {
            // The key is obtained once per invocation, before the request is built, and sent as
            // the Idempotency-Key header of this single POST.
            val idem = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("create")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            // The full body is read as text before any check, because both the blank test and the
            // decode need it.
            val body = response.bodyAsText()
            // The blank test runs before the status test, so an error status with an empty body,
            // for example 500 with "", is logged as a blank body rather than as an HTTP error;
            // either way the result is null.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "create: success")
            // isSuccess accepts 200 through 299, so a 404 with a JSON error body reaches this
            // branch and yields null without decoding the body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding to a nullable type means a body consisting of the JSON literal null yields
            // a null result instead of a decode exception; any other malformed body throws and is
            // handled by the catch below.
            onResult(decoder.decodeFromString<NotificationTemplateResponse?>(body))
        } catch (e: Throwable) {
            // CancellationException is a Throwable, so without this rethrow a cancelled coroutine
            // would be reported as an ordinary failure through onResult(null) and cancellation
            // would stop propagating to the caller.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "create failed", e)
            onResult(null)
        }
    }

    /**
     * Same flow as create, but sent to the "update" action; the response decodes to the same
     * NotificationTemplateResponse type.
     */
    override suspend fun update(
        request: UpdateNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit
    ) {
        try {
            val idem = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("update")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "update: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<NotificationTemplateResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "update failed", e)
            onResult(null)
        }
    }


    /**
     * Callback retrieve: the same checks as create, but a successful body decodes to the list
     * response type.
     */
    override suspend fun retrieve(
        request: RetrieveNotificationTemplateRequest,
        onResult: (NotificationTemplateListResponse?) -> Unit,
    ) {
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawBody = response.bodyAsText()
            if (rawBody.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "retrieve: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Passing the serializer explicitly with .nullable behaves like the reified nullable
            // decode in create: a literal null body gives null.
            onResult(decoder.decodeFromString(NotificationTemplateListResponse.serializer().nullable, rawBody))
        } catch (t: Throwable) {
            // Never swallow cancellation.
            if (t is CancellationException) {
                throw t
            }
            SeldaroLogger.e("NotificationTemplateNetwork", "retrieve failed", t)
            onResult(null)
        }
    }

    /**
     * Delete answers with a single NotificationTemplateResponse, not a list, so the nullable
     * single-template serializer is used.
     */
    override suspend fun delete(
        request: DeleteNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit,
    ) {
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("delete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawBody = response.bodyAsText()
            if (rawBody.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "delete: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString(NotificationTemplateResponse.serializer().nullable, rawBody))
        } catch (t: Throwable) {
            // Never swallow cancellation.
            if (t is CancellationException) {
                throw t
            }
            SeldaroLogger.e("NotificationTemplateNetwork", "delete failed", t)
            onResult(null)
        }
    }

    /**
     * Render and preview both produce NotificationTemplateRenderResponse; they differ only in
     * request type and action name.
     */
    override suspend fun render(
        request: RenderNotificationTemplateRequest,
        onResult: (NotificationTemplateRenderResponse?) -> Unit,
    ) {
        try {
            val key = IdempotencyKey.fresh()
            val statement = seldaroClient.post(url("render")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val payload = statement.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "render: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "render: success")
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "render: HTTP ${statement.status.value}")
                onResult(null)
                return
            }
            // No type argument is given here; the reified type is inferred from onResult's
            // parameter, NotificationTemplateRenderResponse?, so a literal null body also yields
            // null.
            onResult(decoder.decodeFromString(payload))
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            SeldaroLogger.e("NotificationTemplateNetwork", "render failed", throwable)
            onResult(null)
        }
    }

    /**
     * Same flow as render, sent to the "preview" action with a PreviewNotificationTemplateRequest.
     */
    override suspend fun preview(
        request: PreviewNotificationTemplateRequest,
        onResult: (NotificationTemplateRenderResponse?) -> Unit,
    ) {
        try {
            val key = IdempotencyKey.fresh()
            val statement = seldaroClient.post(url("preview")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val payload = statement.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "preview: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "preview: success")
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "preview: HTTP ${statement.status.value}")
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString(payload))
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            SeldaroLogger.e("NotificationTemplateNetwork", "preview failed", throwable)
            onResult(null)
        }
    }

    /**
     * Result-returning create. A failure is a network, timeout or server ApiError: empty_response
     * for a blank 2xx body, decode_error for an undecodable 2xx body, and whatever
     * apiErrorForErrorBody builds for a non-2xx status. Cancellation is rethrown, never wrapped.
     */
    public override suspend fun createAsync(request: CreateNotificationTemplateRequest,): Result<NotificationTemplateResponse> {
        val action = "create"
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationTemplateNetwork"
        // Starts at 0 and is replaced by the real status before any error is built from it, so the
        // status is captured before the body is read.
        var lastStatusCode = 0
        var lastBody: String? = null
        return try {
            val response = seldaroClient.post(url(action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            lastStatusCode = response.status.value
            // The body is read through readCappedResponseBody, which yields a Result; its failure
            // is forwarded unchanged instead of being mapped here.
            val bodyResult = readCappedResponseBody(response, tag, action)
            // getOrElse is inline, so this return leaves createAsync itself with the read failure,
            // skipping both the status checks and the outer catch blocks.
            lastBody = bodyResult.getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                // The body is nullable in this variant, so a null or blank 2xx body, for example a
                // 204 with no content, becomes empty_response with httpCode 204 instead of being
                // decoded.
                if (lastBody.isNullOrBlank()) { SeldaroLogger.e(tag, "$action: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", lastStatusCode)) }
                // CancellationException is caught first because it is itself an Exception subtype
                // and would otherwise be turned into decode_error; any other decode exception
                // becomes decode_error carrying the 2xx status and the exception message.
                try { val r = decoder.decodeFromString(NotificationTemplateResponse.serializer(), lastBody!!); SeldaroLogger.d(tag, "$action: success"); Result.success(r) } catch (c: CancellationException) { throw c } catch (e: Exception) { SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", lastStatusCode)) }
            } else {
                // Non-2xx responses are not decoded as templates; the status and raw body go to
                // apiErrorForErrorBody, so a 404 with a JSON error payload becomes the ApiError
                // that helper derives from 404 and that payload.
                SeldaroLogger.e(tag, "$action: HTTP error ($lastStatusCode)"); Result.failure(apiErrorForErrorBody(lastStatusCode, lastBody)); }
        } catch (c: CancellationException) { throw c } catch (e: ResponseException) {
            // A ResponseException raised during the call is mapped by
            // apiErrorForResponseException, which receives the tag and action; no log line is
            // written here.
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            // This catch comes before the IOException and Throwable catches, so a request timeout
            // surfaces as ApiError.Timeout rather than the generic network error; a null exception
            // message falls back to "Request timed out".
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e); Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // I/O failures map to a network_error with the exception kept as cause, so callers can
            // still inspect the underlying error.
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e); Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Any remaining throwable, including unexpected runtime exceptions from building or
            // sending the request, also becomes network_error, so no failure other than
            // cancellation escapes as an exception.
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e); Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // -- Async service call (update) -----------------------------------------

    override suspend fun updateAsync(
        request: UpdateNotificationTemplateRequest,
    ): Result<NotificationTemplateResponse> {
        // Result-returning update with the same outcome mapping as createAsync, but the body read
        // here is non-null, so only a blank test is needed before decoding.
        val action = "update"
        val tag = "NotificationTemplateNetwork"
        val idempotencyKey = IdempotencyKey.fresh()
        // Local alias of the shared decoder; the decode below uses it and nothing else.
        val json = decoder
        return try {
            val client = seldaroClient
            val requestUrl = url(action)
            // The URL and method are set inside the request builder instead of being passed to
            // post; the request still goes as a POST to the "update" endpoint.
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(requestUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val code = response.status.value
            // Extension-call form of the same body reader; a failed read returns its failure from
            // updateAsync directly through the inline getOrElse.
            val bodyText = response.readCappedResponseBody(tag, action).getOrElse {
                return Result.failure(it)
            }

            // Only 2xx statuses reach decoding; a blank 2xx body, for example a 200 with
            // whitespace only, gives empty_response with that status.
            if (response.status.isSuccess()) {
                if (bodyText.isBlank()) {
                    SeldaroLogger.e(tag, "$action: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = code
                        )
                    )
                } else {
                    try {
                        // Decodes to the non-null type, so a literal null body throws here and
                        // becomes decode_error instead of a success.
                        val decoded = json.decodeFromString<NotificationTemplateResponse>(bodyText)
                        SeldaroLogger.d(tag, "$action: success")
                        Result.success(decoded)
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${cause.message}", cause)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${cause.message}",
                                httpCode = code
                            )
                        )
                    }
                }
            } else {
                // Error statuses carry the raw body, blank or not, into apiErrorForErrorBody
                // together with the numeric status.
                SeldaroLogger.e(tag, "$action: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, bodyText))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, tag, action))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${cause.message}", cause)
            Result.failure(
                ApiError.Timeout(
                    message = cause.message ?: "Request timed out",
                    cause = cause
                )
            )
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${cause.message}", cause)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = cause.message ?: "Network I/O error",
                    cause = cause
                )
            )
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${cause.message}", cause)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = cause.message ?: "Network request failed",
                    cause = cause
                )
            )
        }
    }

    /** Posts the request to the 'retrieve' action and decodes the returned template list. */
    override suspend fun retrieveAsync(
        request: RetrieveNotificationTemplateRequest,
    ): Result<NotificationTemplateListResponse> {
        // The idempotency key is taken once before the request; the method name doubles as the log
        // label and the action passed to url.
        val key = IdempotencyKey.fresh()
        val method = "retrieve"
        val tag = "NotificationTemplateNetwork"
        val json = decoder
        return try {
            val response = seldaroClient.post(url(method)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val code = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, method)
            val bodyText = bodyResult.getOrElse { return Result.failure(it) }
            // Here the status is checked before the blank test, so an error status with an empty
            // body goes to apiErrorForErrorBody instead of empty_response; for 2xx responses the
            // outcome matches createAsync.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = code,
                    ),
                )
            }
            // A 2xx whose body is the wrong shape is a decode failure, not a thrown
            // exception — so it cannot escape as an uncaught / crashing failure.
            try {
                // Decodes with the explicit non-null list serializer; a body of the wrong shape,
                // such as a JSON array where an object is expected, throws and becomes
                // decode_error.
                val parsed = json.decodeFromString(NotificationTemplateListResponse.serializer(), bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e // never swallow cooperative cancellation
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    override suspend fun deleteAsync(
        request: DeleteNotificationTemplateRequest
    ): Result<NotificationTemplateResponse> {

        // Result-returning delete: error status first, then blank body, then decode into a single
        // NotificationTemplateResponse, each failure carrying the status read at the start.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationTemplateNetwork"
        val operation = "delete"
        val json = decoder

        return try {
            val client = seldaroClient
            val endpoint = url("delete")
            // As in updateAsync, the endpoint is set in the builder, and the key obtained above is
            // the one sent.
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed body read returns from deleteAsync immediately through the inline
            // getOrElse, before the status check.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            try {
                // The reified decode targets the non-null response type, so blank and literal null
                // bodies never produce a success.
                val decoded = json.decodeFromString<NotificationTemplateResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${error.message}", status)
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            Result.failure(apiErrorForResponseException(error, tag, operation))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${error.message}", error)
            Result.failure(
                ApiError.Timeout(message = error.message ?: "Request timed out", cause = error)
            )
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${error.message}", error)
            Result.failure(
                ApiError.Network("network_error", error.message ?: "Network I/O error", error)
            )
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${error.message}", error)
            Result.failure(
                ApiError.Network("network_error", error.message ?: "Network request failed", error)
            )
        }
    }

    /*
     * Posts the render request with a fresh idempotency key and maps every
     * outcome (HTTP error, blank or undecodable body, timeout, I/O and other
     * failures) to a Result.
     */
    override suspend fun renderAsync(
        request: RenderNotificationTemplateRequest,
    ): Result<NotificationTemplateRenderResponse> {
        val operation = "render"
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationTemplateNetwork"
        val json = decoder
        return try {
            val httpResponse = seldaroClient.post(url("render")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            // Same capped read as the other Async methods; the read failure is returned as is,
            // without logging here.
            val text =
                httpResponse.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    )
                )
            }

            try {
                val result = json.decodeFromString(
                    NotificationTemplateRenderResponse.serializer(),
                    text,
                )
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Extension form of the same mapper the other Async methods call as a plain function,
            // with the same tag and action arguments.
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    // Posts the preview request and maps every outcome, transport errors included, to a Result.
    override suspend fun previewAsync(request: PreviewNotificationTemplateRequest): Result<NotificationTemplateRenderResponse> {
        // Same ordering as renderAsync: the status check, then the blank test, then decoding into
        // NotificationTemplateRenderResponse, with each failure carrying the status read after the
        // POST.
        val action = "preview"
        val tag = "NotificationTemplateNetwork"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        return try {
            val response: HttpResponse = seldaroClient.post(url(action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            val body = response.readCappedResponseBody(tag, action).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    ),
                )
            }

            try {
                val decoded = json.decodeFromString(NotificationTemplateRenderResponse.serializer(), body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                // The explicit type argument pins the failure to the method's return type,
                // matching the success branch above.
                Result.failure<NotificationTemplateRenderResponse>(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            // Named arguments make the order irrelevant; this builds the same timeout error as the
            // other Async methods, with the fallback text used when the message is null.
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }
}
