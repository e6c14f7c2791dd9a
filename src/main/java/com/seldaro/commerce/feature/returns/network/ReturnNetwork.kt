/*
 * Sends every return-request operation as a JSON POST to one REST path, with an event name
 * (CREATE, RETRIEVE, APPROVE, REJECT, RECEIVE or REFUND) passed to the endpoint builder, and turns
 * each outcome into a Result. The callback methods launch the matching suspend function on a scope
 * the class owns, and hand the callback either the decoded body or null. Each suspend call makes a
 * fresh idempotency key and reads the body through a capped reader. It then checks, in this order,
 * the HTTP status, an empty body and decoding. Transport, timeout and other throwables become
 * ApiError failures, while cancellation is rethrown so coroutine cancellation still propagates.
 */
package com.seldaro.commerce.feature.returns.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.returns.network.CreateReturnRequestBody
import com.seldaro.core.feature.returns.network.CreateReturnResponse
import com.seldaro.core.feature.returns.network.RetrieveReturnRequestBody
import com.seldaro.core.feature.returns.network.RetrieveReturnResponse
import com.seldaro.core.feature.returns.network.ReturnActionRequest
import com.seldaro.core.feature.returns.network.ReturnActionResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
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

// ═════════════════════════════════════════════════════════════════════════
// Main API — covers POST /api/return/request/
// ═════════════════════════════════════════════════════════════════════════

internal class ReturnNetwork : IReturnNetwork {

    /**
     * The shared AppJson instance decodes all three response types, so its settings (such as how
     * unknown keys are treated) apply to every operation here.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch, for example an onResult that throws, from cancelling
     * the scope and every later request. The logging handler receives such uncaught exceptions.
     * Dispatchers.Default means callbacks run on a background thread, not the main thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("ReturnNetwork"),
    )

    companion object {
        // Resolves the instance from Koin rather than constructing it, so callers get whatever the
        // dependency graph binds and the Koin graph must be started before this is called.
        fun shared(): ReturnNetwork = KoinPlatform.getKoin().get()
    }

    // ── IReturnNetwork (callback bridge) ───────────────────────────────
    override fun create(request: CreateReturnRequestBody, onResult: (CreateReturnResponse?) -> Unit) {
        // getOrNull drops the ApiError, so a callback caller cannot tell a timeout from an HTTP
        // error. Call createAsync directly when the reason matters.
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    override fun retrieve(request: RetrieveReturnRequestBody, onResult: (RetrieveReturnResponse?) -> Unit) {
        // Same bridge as create: null on any failure, with the callback invoked on a
        // Default-dispatcher thread.
        scope.launch { onResult(retrieveAsync(request).getOrNull()) }
    }

    /**
     * The four action overrides differ only in the event string, which selects the endpoint and
     * labels the log lines.
     */
    override fun approve(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit) =
        postAction("APPROVE", request, onResult)

    override fun reject(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit) =
        postAction("REJECT", request, onResult)

    override fun receive(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit) =
        postAction("RECEIVE", request, onResult)

    override fun refund(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit) =
        postAction("REFUND", request, onResult)

    private fun postAction(event: String, request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit) {
        // One launch per call, so several actions can be in flight at once and their callbacks may
        // arrive in any order.
        scope.launch {
            onResult(actionAsync(event, request).getOrNull())
        }
    }

    // ── Suspend API ─────────────────────────────────────────────────────

    /** Creates a return request. POST /api/return/request/ with event `CREATE`. */
    internal suspend fun createAsync(request: CreateReturnRequestBody): Result<CreateReturnResponse> {
        // The key is made once per call, before the try, so two separate createAsync calls send
        // two different Idempotency-Key values.
        val key = IdempotencyKey.fresh()
        val tag = "ReturnNetwork"
        val op = "create"
        return try {
            val client = seldaroClient
            // The same path is used for every operation; only the event argument distinguishes
            // CREATE from the other operations.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/return/request/", "CREATE")
            val resp = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                // setBody with a typed object relies on the client's serialization setup to turn
                // the request into JSON.
                setBody(request)
            }
            // The status is captured before the body is read so that every later failure can carry
            // it.
            val status = resp.status.value
            // The getOrElse block returns from createAsync itself, so a failed capped read is
            // returned as is and the status check below is skipped. Reading the body first lets an
            // error response's text reach apiErrorForErrorBody.
            val raw = readCappedResponseBody(resp, tag, op).getOrElse { return Result.failure(it) }
            // Any non-2xx status maps through apiErrorForErrorBody. For example, a 409 with a JSON
            // error body becomes a failure built from 409 and that text.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            // A success status with a whitespace-only body, such as a 204, becomes
            // ApiError.Server("empty_response", …, 204) instead of a decode error.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The inner try keeps a malformed 2xx body classified as a server decode_error with
            // its status, rather than falling through to the outer network_error branches.
            try {
                val decoded = json.decodeFromString<CreateReturnResponse>(raw)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the Throwable catch-all so that a cancelled caller stops instead
            // of receiving a network_error Result.
            throw e
        } catch (e: ResponseException) {
            // Ktor throws ResponseException for error statuses when response validation is enabled
            // on the client; mapping it is left to apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // The catch-all also takes non-Exception throwables and reports every one of them as
            // network_error.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** Fetches the return request(s) for the supplied payload. */
    internal suspend fun retrieveAsync(request: RetrieveReturnRequestBody): Result<RetrieveReturnResponse> {
        // Follows the same sequence as createAsync; only the RETRIEVE event and the decoded type
        // differ.
        val key = IdempotencyKey.fresh()
        val tag = "ReturnNetwork"
        val op = "retrieve"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/return/request/", "RETRIEVE")
            val resp = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = resp.status.value
            val raw = readCappedResponseBody(resp, tag, op).getOrElse { return Result.failure(it) }
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // A response that decodes to another shape fails here as decode_error even though
                // the status was 2xx.
                val decoded = json.decodeFromString<RetrieveReturnResponse>(raw)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** Approves a return request (event `APPROVE`). */
    internal suspend fun approveAsync(request: ReturnActionRequest) = actionAsync("APPROVE", request)
    /** Rejects a return request (event `REJECT`). */
    internal suspend fun rejectAsync(request: ReturnActionRequest) = actionAsync("REJECT", request)
    /** Marks a return as received (event `RECEIVE`). */
    internal suspend fun receiveAsync(request: ReturnActionRequest) = actionAsync("RECEIVE", request)
    /** Refunds a return (event `REFUND`). */
    internal suspend fun refundAsync(request: ReturnActionRequest) = actionAsync("REFUND", request)

    // The event name doubles as the operation label in log messages.
    private suspend fun actionAsync(event: String, request: ReturnActionRequest): Result<ReturnActionResponse> {
        // Unlike create and retrieve, there is no separate op label; the event string fills that
        // role below.
        val key = IdempotencyKey.fresh()
        val tag = "ReturnNetwork"
        return try {
            val client = seldaroClient
            // The caller's event string goes straight to the endpoint builder. Only the four fixed
            // values from the wrappers reach it in this class.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/return/request/", event)
            val resp = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = resp.status.value
            // The event is passed as the operation label, so the capped reader's own logs name
            // APPROVE, REFUND and so on.
            val raw = readCappedResponseBody(resp, tag, event).getOrElse { return Result.failure(it) }
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$event: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$event: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<ReturnActionResponse>(raw)
                SeldaroLogger.d(tag, "$event: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$event: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The helper receives the event as its operation label, matching the log lines in the
            // other branches.
            Result.failure(apiErrorForResponseException(e, tag, event))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$event timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$event I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$event failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
