/*
 * Wraps the vendor REST endpoints under the gathering API as coroutine calls and as callback
 * calls. Each suspend method builds the endpoint from SeldaroConfig, POSTs a JSON body with a new
 * Idempotency-Key header and reads the response body before it looks at the status. It then turns
 * the outcome into a Result: a decoded success, or a failure carrying an ApiError. Each callback
 * method launches its suspend twin on a shared background scope and flattens the Result into a
 * plain response or Boolean. On failure the callback gets a response holding only a message, or
 * false for delete.
 */
package com.seldaro.business.feature.vendor.network

import com.seldaro.core.constant.SeldaroConfig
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

import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.network.DeleteByIdRequest
import com.seldaro.core.feature.gathering.network.RetrieveByGatheringIdRequest
import com.seldaro.core.feature.gathering.network.RetrieveByIdRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class VendorNetwork {
    companion object {
        private const val TAG = "VendorNetwork"

        private const val VENDOR_MODULE = "/api/gathering/vendor"

        private const val HEADER_IDEMPOTENCY = "Idempotency-Key"

        /**
         * Resolves the instance from the global Koin container, so a VendorNetwork definition must
         * be registered before the first call; whether each call returns the same object depends
         * on that registration.
         */
        fun shared(): VendorNetwork = KoinPlatform.getKoin().get()
        /**
         * The status string that deleteAsync compares against; any other value, including null,
         * counts as not deleted.
         */
        private const val SUCCESS = "SUCCESS"
    }

    /**
     * The shared AppJson configuration, so decoding here follows the same rules, such as
     * unknown-key handling, as the rest of the app's network code.
     */
    internal val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the logging handler
     * records exceptions that escape a launch, such as one thrown by an onResult callback.
     * Dispatchers.Default means every onResult below runs on a background thread, not the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("VendorNetwork"))

    /**
     * Callback form of createAsync. On success it passes the decoded VendorResponse; on failure it
     * passes a VendorResponse that holds only a message.
     */
    fun create(request: CreateVendorRequest, onResult: (VendorResponse) -> Unit) {
        scope.launch {
            val resp = createAsync(request)
            // Takes the failure's message when it has one and falls back to fixed text otherwise;
            // on success exceptionOrNull is null, so the fallback is built but unused.
            val fallbackMsg = resp.exceptionOrNull()?.message ?: "Failed to create vendor."
            onResult(resp.getOrDefault(VendorResponse(message = fallbackMsg)))
        }
    }

    fun update(request: UpdateVendorRequest, onResult: (VendorResponse) -> Unit) {
        scope.launch {
            val resp = updateAsync(request)
            val fallbackMsg = resp.exceptionOrNull()?.message ?: "Failed to update vendor."
            onResult(resp.getOrDefault(VendorResponse(message = fallbackMsg)))
        }
    }

    /**
     * Callback form of deleteAsync; the caller only sees a Boolean.
     */
    fun delete(vendorId: String, onResult: (Boolean) -> Unit) {
        scope.launch {
            val resp = deleteAsync(vendorId)
            // A transport or HTTP failure and a server reply whose status is not SUCCESS both
            // arrive as false, so the caller cannot tell them apart.
            onResult(resp.getOrDefault(false))
        }
    }

    fun retrieve(vendorId: String, onResult: (VendorResponse) -> Unit) {
        scope.launch {
            val resp = retrieveAsync(vendorId)
            val fallbackMsg = resp.exceptionOrNull()?.message ?: "Vendor not found."
            onResult(resp.getOrDefault(VendorResponse(message = fallbackMsg)))
        }
    }

    fun byGathering(gatheringId: String, onResult: (VendorListResponse) -> Unit) {
        scope.launch {
            val resp = byGatheringAsync(gatheringId)
            val fallbackMsg = resp.exceptionOrNull()?.message ?: "Failed to load vendors."
            onResult(resp.getOrDefault(VendorListResponse(message = fallbackMsg)))
        }
    }

    /**
     * Unlike the other wrappers, this one drops the failure's message and always reports the same
     * fixed text on any error.
     */
    fun updateStatus(request: UpdateVendorStatusRequest, onResult: (VendorResponse) -> Unit) {
        scope.launch {
            onResult(
                updateStatusAsync(request)
                    .getOrDefault(VendorResponse(message = "Unexpected network error."))
            )
        }
    }

    // ── Suspend variants ────────────────────────────────────────────

    suspend fun createAsync(request: CreateVendorRequest): Result<VendorResponse> {
        // A new key is made on every call, so calling createAsync twice sends two different keys;
        // only a retry inside one call would reuse this key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "VendorNetwork"
        val operation = "create"
        return try {
            // Combines the vendor module path and the operation path into a full URL; it sits
            // inside the try so a failure here is caught and returned as a Result.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/vendor", "/create")
            // The request body is serialized from the request object through the client's content
            // negotiation, and the Content-Type is set to JSON to match.
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // The body is read before the status check so that error responses still give their
            // body to apiErrorForErrorBody; if reading fails, that failure is returned unchanged
            // and the status is never checked.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            // Any status outside 2xx becomes a failure built from the code and the body, for
            // example a 404 with a JSON error body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // A 2xx reply with nothing to decode, such as a 204 or a body of only whitespace,
            // becomes ApiError.Server with code "empty_response" and that status code instead of a
            // decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                // Decodes the whole body as one VendorResponse; the result of this inner try is
                // the value of the outer try, and so the method's return value.
                val decoded = json.decodeFromString<VendorResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 2xx body that does not match VendorResponse is reported as a server-side
                // "decode_error" that keeps the HTTP status, so callers can tell it apart from
                // transport errors.
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate so the launching coroutine stops; without this line the
            // Throwable catch below would turn it into a network error.
            throw e
        } catch (e: ResponseException) {
            // Covers status exceptions raised by the client itself, for clients configured to
            // throw on error codes, before the more general catches below.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is an IOException, so this catch has to come
            // before the IOException one or timeouts would be reported as plain network errors.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection resets, DNS failures and similar I/O problems become ApiError.Network
            // with the "network_error" code.
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Last resort for anything else, including errors from building the endpoint, so this
            // method returns a Result instead of throwing, except for cancellation.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same flow as createAsync, with the "/update" path, an UpdateVendorRequest body and "update"
     * in the log lines.
     */
    suspend fun updateAsync(request: UpdateVendorRequest): Result<VendorResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "VendorNetwork"
        val operation = "update"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/vendor", "/update")
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                val decoded = json.decodeFromString<VendorResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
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
     * Runs the same request flow as the other calls, sending the id wrapped in DeleteByIdRequest,
     * and then reduces the decoded reply to a Boolean.
     */
    suspend fun deleteAsync(vendorId: String): Result<Boolean> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "VendorNetwork"
        val operation = "delete"
        // The request label lets each early exit leave only this block. The map at the end then
        // still runs on every path: a 200 reply with status SUCCESS gives success(true), a 200
        // with any other status gives success(false), and an error passes through as a failure.
        val result: Result<VendorResponse> = run request@{
            try {
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/vendor", "/delete")
                val response: HttpResponse = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(DeleteByIdRequest(vendorId))
                }
                val code = response.status.value
                // Any failure while reading the body leaves the block through the label and
                // becomes the block's Result, not the method's.
                val body = readCappedResponseBody(response, tag, operation)
                    .getOrElse { return@request Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($code)")
                    // An HTTP error here skips the SUCCESS check entirely, because map does not
                    // touch a failure.
                    return@request Result.failure(apiErrorForErrorBody(code, body))
                }
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return@request Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", code)
                    )
                }
                try {
                    // The delete reply is decoded as a VendorResponse only so that its status
                    // field can be read below.
                    val decoded = json.decodeFromString<VendorResponse>(body)
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            } catch (e: CancellationException) {
                throw e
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
        // Deletion counts as done only when the server reports SUCCESS.
        return result.map { it.status == SUCCESS }
    }

    /**
     * Same flow as createAsync, posting the vendor id wrapped in RetrieveByIdRequest to
     * "/retrieve". The call only reads data, yet it still sends a new idempotency key.
     */
    suspend fun retrieveAsync(vendorId: String): Result<VendorResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "VendorNetwork"
        val operation = "retrieve"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/vendor", "/retrieve")
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(RetrieveByIdRequest(vendorId))
            }
            val code = response.status.value
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                val decoded = json.decodeFromString<VendorResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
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
     * Lists vendors for one gathering by posting the gathering id in RetrieveByGatheringIdRequest
     * to the "/gathering" path; the rest of the flow matches the other calls.
     */
    suspend fun byGatheringAsync(gatheringId: String): Result<VendorListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "VendorNetwork"
        val operation = "byGathering"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/vendor", "/gathering")
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(RetrieveByGatheringIdRequest(gatheringId))
            }
            val code = response.status.value
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                // Decodes into VendorListResponse rather than VendorResponse, so a body shaped as
                // a single vendor fails here as a "decode_error".
                val decoded = json.decodeFromString<VendorListResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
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
     * Sends a status change with the same checks and error mapping as the other calls; the failure
     * message is lost in the callback wrapper updateStatus.
     */
    suspend fun updateStatusAsync(request: UpdateVendorStatusRequest): Result<VendorResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "VendorNetwork"
        val operation = "updateStatus"
        return try {
            // Posts to the same "/update" path that updateAsync uses, but with an
            // UpdateVendorStatusRequest body and "updateStatus" in the log lines.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/vendor", "/update")
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                // A success decodes into the same VendorResponse shape that create and update
                // return.
                val decoded = json.decodeFromString<VendorResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // As in the other calls, anything not caught above becomes a "network_error" with the
            // throwable kept as its cause, so callers see a failed Result instead of an exception.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
