/*
 * Sends transactional email and manages email templates and delivery logs by POSTing JSON to
 * endpoints under the /api/email/ prefix, with the base address taken from SeldaroConfig. Each
 * suspend *Async method builds its endpoint, attaches a fresh Idempotency-Key header, reads the
 * body through readCappedResponseBody, and checks the status before it checks for a blank body. It
 * then decodes the body with the shared AppJson instance and turns every non-cancellation failure
 * into a Result carrying an ApiError. The template and log callback methods launch the matching
 * *Async call on a private background scope and hand its getOrNull() to the callback, so those
 * callers see null on any failure. send does not go through sendAsync: it blocks the calling
 * thread with runBlocking and runs its own request, checks and decode.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.SendEmailRequest
import com.seldaro.core.feature.email.network.SendEmailResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import java.util.concurrent.CancellationException
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.DeleteEmailTemplateRequest
import com.seldaro.core.feature.email.network.EmailLogsResponse
import com.seldaro.core.feature.email.network.EmailTemplateResponse
import com.seldaro.core.feature.email.network.EmailTemplatesResponse
import com.seldaro.core.feature.email.network.RetrieveEmailLogsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailTemplatesRequest
import com.seldaro.core.feature.email.network.SaveEmailTemplateRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Every call goes through the shared seldaroClient and SeldaroConfig.shared(). The class keeps no
 * per-request state, only the json decoder and the coroutine scope used by the callback wrappers.
 */
internal class EmailNetwork : IEmailNetwork {

    /**
     * Blocks the calling thread until the request, the decode and the callback have all finished.
     * onResult runs on that same thread before send returns, and it is called at most once per
     * call.
     */
    override fun send(request: SendEmailRequest, onResult: (SendEmailResponse?) -> Unit) {
        runBlocking {
            val endPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/email/", "send")
            // Set just before onResult is called, so it marks the point after which an exception
            // comes from the caller's callback rather than from the request. The catch then
            // rethrows that exception to the caller of send instead of calling onResult a second
            // time with null.
            var callbackStarted = false
            try {
                // A new key is made for each call, so calling send again with the same request
                // carries a different Idempotency-Key.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(endPoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                // Reads the whole body as text. The *Async methods instead read it through
                // readCappedResponseBody.
                val data = response.bodyAsText()
                // Checked before the status, so a non-2xx reply with an empty body is logged as a
                // null payload rather than as an HTTP error. For example, a 500 with an empty body
                // logs "send: null response or payload", while a 500 with a JSON error body logs
                // "send: HTTP 500".
                if (data.isBlank()) {
                    SeldaroLogger.e("EmailNetwork", "send: null response or payload")
                    onResult(null)
                    return@runBlocking
                }
                SeldaroLogger.d("EmailNetwork", "send: success")
                // A non-2xx reply with a body gives the callback null. The error body is not
                // parsed for detail here, unlike the apiErrorForErrorBody path in sendAsync.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("EmailNetwork", "send: HTTP ${response.status.value}")
                    onResult(null)
                    return@runBlocking
                }
                // Decodes into a nullable type, so a body that is the JSON literal null reaches
                // onResult as null. A malformed body throws here, before callbackStarted is set,
                // so it ends in onResult(null) through the catch below.
                val parsed = json.decodeFromString<SendEmailResponse?>(data)
                callbackStarted = true
                onResult(parsed)
            } catch (error: Throwable) {
                // Cancellation propagates out of runBlocking to the caller and is not reported as
                // a null result.
                if (error is CancellationException) throw error
                if (callbackStarted) throw error
                SeldaroLogger.e("EmailNetwork", "send failed: ${error.message}", error)
                // Connection, timeout and decode failures all reach here, are logged with the
                // throwable, and are reported to the callback as a single null.
                onResult(null)
            }
        }
    }

    /**
     * Callback-based implementation of the transactional-email surface over REST.
     *
     * All five operations are `POST /api/email/...` with a JSON body and a JSON response. The `*Async`
     * functions are the single implementation, each sharing the POST + [readCappedResponseBody]
     * + decode + [apiErrorForResponseException] pipeline. Apart from cancellation they never throw:
     * every failure is surfaced as `Result.failure` carrying a typed `ApiError`.
     *
     * Non-2xx responses are mapped via [apiErrorForErrorBody], and the response is decoded with the
     * shared [AppJson] instance.
     */

    val json: Json = AppJson.json

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope and the other calls
     * still in flight. The handler from SeldaroScope is installed for failures that escape a
     * launched block, such as an exception thrown by a caller's onResult. Callbacks started here
     * run on Dispatchers.Default threads, not on the caller's thread.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    override fun saveTemplate(
        request: SaveEmailTemplateRequest,
        onResult: (EmailTemplateResponse?) -> Unit,
    ) {
        // Returns at once, and onResult is called later from the scope. It gets the decoded
        // response, or null when saveTemplateAsync returns a failure, so the ApiError detail is
        // dropped. retrieveTemplates, deleteTemplate and retrieveLogs below follow the same shape
        // with their own *Async call.
        scope.launch { onResult(saveTemplateAsync(request).getOrNull()) }
    }

    override fun retrieveTemplates(
        request: RetrieveEmailTemplatesRequest,
        onResult: (EmailTemplatesResponse?) -> Unit,
    ) {
        scope.launch { onResult(retrieveTemplatesAsync(request).getOrNull()) }
    }

    override fun deleteTemplate(
        request: DeleteEmailTemplateRequest,
        onResult: (EmailTemplateResponse?) -> Unit,
    ) {
        scope.launch { onResult(deleteTemplateAsync(request).getOrNull()) }
    }

    override fun retrieveLogs(
        request: RetrieveEmailLogsRequest,
        onResult: (EmailLogsResponse?) -> Unit,
    ) {
        scope.launch { onResult(retrieveLogsAsync(request).getOrNull()) }
    }

    /**
     * Uses the same pipeline as the other *Async methods, with the send suffix. Unlike send, it
     * caps the body read, checks the status before blankness, and reports failures as typed
     * ApiError values instead of null.
     */
    override suspend fun sendAsync(request: SendEmailRequest): Result<SendEmailResponse> {
        // A fresh key is made for each call, so calling sendAsync again with the same request
        // sends a different key.
        val requestId = IdempotencyKey.fresh()
        val tag = TAG
        val op = "send"
        return try {
            val client = seldaroClient
            // The URL is built from the shared "/api/email/" prefix and the per-operation suffix.
            // The base address comes from SeldaroConfig.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/", "send")
            val httpResponse = client.post(urlString = endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(request)
            }
            val httpStatus = httpResponse.status.value
            // The body is read before the status check so that a non-2xx reply still has its text
            // for apiErrorForErrorBody. A failed read is returned unchanged as this method's
            // result.
            val bodyResult = readCappedResponseBody(httpResponse, tag, op)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            // The status is checked before blankness. A 503 with an empty body therefore goes to
            // apiErrorForErrorBody(503, ""), while a 204 with an empty body passes here and fails
            // below as empty_response with httpCode 204.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = httpStatus))
            }

            // A decode failure on a 2xx body is surfaced as its own server error rather than being
            // conflated with a transport failure in the catch below.
            val parsed = try {
                // Uses the non-null serializer, so a 2xx body that is the JSON literal null fails
                // here as decode_error. For the same body, send would pass null to its callback.
                json.decodeFromString(SendEmailResponse.serializer(), body)
            } catch (cancellation: CancellationException) {
                // This clause only keeps a CancellationException out of the generic Exception
                // handler below, so cancellation is not reported as decode_error.
                throw cancellation
            } catch (decodeError: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decodeError.message}", decodeError)
                return Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${decodeError.message}", httpCode = httpStatus))
            }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(parsed)
        } catch (cancellation: CancellationException) {
            // Cooperative cancellation must propagate so the coroutine machinery can unwind the scope.
            throw cancellation
        } catch (responseError: ResponseException) {
            // Raised when the client itself rejects the status; mapped through the shared helper.
            Result.failure(apiErrorForResponseException(responseError, tag, op))
        } catch (timeout: HttpRequestTimeoutException) {
            // This clause comes before the IOException clause because Ktor's
            // HttpRequestTimeoutException is itself an IOException. If the two were swapped,
            // timeouts would be reported as network_error instead of ApiError.Timeout.
            SeldaroLogger.e(tag, "$op timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (ioError: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ioError.message}", ioError)
            Result.failure(ApiError.Network(code = "network_error", message = ioError.message ?: "Network I/O error", cause = ioError))
        } catch (t: Throwable) {
            // Anything not matched above, Errors included, is logged and returned as a
            // network_error failure with the throwable as its cause.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Posts to the template/save suffix and decodes an EmailTemplateResponse. Every branch matches
     * sendAsync and differs only in suffix, operation name and serializer, so a change to error
     * mapping has to be repeated in all five *Async methods.
     */
    override suspend fun saveTemplateAsync(request: SaveEmailTemplateRequest): Result<EmailTemplateResponse> {
        val requestId = IdempotencyKey.fresh()
        val tag = TAG
        // op prefixes every log line and is passed to readCappedResponseBody and
        // apiErrorForResponseException. For example, a 404 logs "saveTemplate: HTTP error (404)".
        val op = "saveTemplate"
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/", "template/save")
            val httpResponse = client.post(urlString = endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(request)
            }
            val httpStatus = httpResponse.status.value
            val bodyResult = readCappedResponseBody(httpResponse, tag, op)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = httpStatus))
            }

            val parsed = try {
                json.decodeFromString(EmailTemplateResponse.serializer(), body)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (decodeError: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decodeError.message}", decodeError)
                return Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${decodeError.message}", httpCode = httpStatus))
            }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(parsed)
        } catch (cancellation: CancellationException) {
            // Cooperative cancellation must propagate so the coroutine machinery can unwind the scope.
            throw cancellation
        } catch (responseError: ResponseException) {
            // Raised when the client itself rejects the status; mapped through the shared helper.
            Result.failure(apiErrorForResponseException(responseError, tag, op))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (ioError: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ioError.message}", ioError)
            Result.failure(ApiError.Network(code = "network_error", message = ioError.message ?: "Network I/O error", cause = ioError))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Uses the same pipeline against the template/retrieve suffix and decodes the plural
     * EmailTemplatesResponse.
     */
    override suspend fun retrieveTemplatesAsync(request: RetrieveEmailTemplatesRequest): Result<EmailTemplatesResponse> {
        val requestId = IdempotencyKey.fresh()
        val tag = TAG
        val op = "retrieveTemplates"
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/", "template/retrieve")
            val httpResponse = client.post(urlString = endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(request)
            }
            val httpStatus = httpResponse.status.value
            val bodyResult = readCappedResponseBody(httpResponse, tag, op)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = httpStatus))
            }

            val parsed = try {
                json.decodeFromString(EmailTemplatesResponse.serializer(), body)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (decodeError: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decodeError.message}", decodeError)
                return Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${decodeError.message}", httpCode = httpStatus))
            }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(parsed)
        } catch (cancellation: CancellationException) {
            // Cooperative cancellation must propagate so the coroutine machinery can unwind the scope.
            throw cancellation
        } catch (responseError: ResponseException) {
            // Raised when the client itself rejects the status; mapped through the shared helper.
            Result.failure(apiErrorForResponseException(responseError, tag, op))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (ioError: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ioError.message}", ioError)
            Result.failure(ApiError.Network(code = "network_error", message = ioError.message ?: "Network I/O error", cause = ioError))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Uses the same pipeline against the template/delete suffix, decoding into the same
     * EmailTemplateResponse type as saveTemplateAsync.
     */
    override suspend fun deleteTemplateAsync(request: DeleteEmailTemplateRequest): Result<EmailTemplateResponse> {
        val requestId = IdempotencyKey.fresh()
        val tag = TAG
        val op = "deleteTemplate"
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/", "template/delete")
            val httpResponse = client.post(urlString = endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(request)
            }
            val httpStatus = httpResponse.status.value
            val bodyResult = readCappedResponseBody(httpResponse, tag, op)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = httpStatus))
            }

            val parsed = try {
                json.decodeFromString(EmailTemplateResponse.serializer(), body)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (decodeError: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decodeError.message}", decodeError)
                return Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${decodeError.message}", httpCode = httpStatus))
            }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(parsed)
        } catch (cancellation: CancellationException) {
            // Cooperative cancellation must propagate so the coroutine machinery can unwind the scope.
            throw cancellation
        } catch (responseError: ResponseException) {
            // Raised when the client itself rejects the status; mapped through the shared helper.
            Result.failure(apiErrorForResponseException(responseError, tag, op))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (ioError: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ioError.message}", ioError)
            Result.failure(ApiError.Network(code = "network_error", message = ioError.message ?: "Network I/O error", cause = ioError))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Uses the same pipeline against the log/retrieve suffix and decodes an EmailLogsResponse.
     */
    override suspend fun retrieveLogsAsync(request: RetrieveEmailLogsRequest): Result<EmailLogsResponse> {
        val requestId = IdempotencyKey.fresh()
        val tag = TAG
        val op = "retrieveLogs"
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/", "log/retrieve")
            val httpResponse = client.post(urlString = endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(request)
            }
            val httpStatus = httpResponse.status.value
            val bodyResult = readCappedResponseBody(httpResponse, tag, op)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = httpStatus))
            }

            val parsed = try {
                json.decodeFromString(EmailLogsResponse.serializer(), body)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (decodeError: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decodeError.message}", decodeError)
                return Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${decodeError.message}", httpCode = httpStatus))
            }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(parsed)
        } catch (cancellation: CancellationException) {
            // Cooperative cancellation must propagate so the coroutine machinery can unwind the scope.
            throw cancellation
        } catch (responseError: ResponseException) {
            // Raised when the client itself rejects the status; mapped through the shared helper.
            Result.failure(apiErrorForResponseException(responseError, tag, op))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (ioError: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ioError.message}", ioError)
            Result.failure(ApiError.Network(code = "network_error", message = ioError.message ?: "Network I/O error", cause = ioError))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    companion object {
        /**
         * Tag for every log line from the *Async methods and for the scope's exception handler.
         * send writes the same text as a literal.
         */
        private const val TAG = "EmailNetwork"

        /**
         * Resolves the instance from the global Koin container. getKoin throws if Koin has not
         * been started, and get fails if no EmailNetwork definition is registered. Whether
         * repeated calls return the same instance depends on how that definition is declared.
         */
        fun shared(): EmailNetwork = KoinPlatform.getKoin().get<EmailNetwork>()
    }
}
