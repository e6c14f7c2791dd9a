/*
 * Sends and verifies one-time codes against a REST backend, with one path for phone-style channels
 * and another for email. The public send and verify async methods send any request whose channel
 * is exactly "EMAIL" to the email methods, copying its fields into the email request types; every
 * other request is posted as it is. Each request method follows the same steps: create an
 * idempotency key, POST the JSON body, read the body up to a size cap, check the status, check for
 * a blank body, decode it, and wrap any failure as an ApiError inside a Result. The callback
 * variants run those async methods on a scope owned by the instance and give the caller only the
 * success value or null.
 */
package com.seldaro.auth.features.otp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.otp.network.SendOtpEmailRequest
import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.SendOtpResponse
import com.seldaro.core.feature.otp.network.VerifyOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse
import com.seldaro.core.handler.SeldaroScope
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Network layer for OTP (One-Time Password) authentication.
 *
 * Sends and verifies OTP codes over the phone or email channel.
 *
 * Obtain the singleton via Koin: `SeldaroKoin.get<OtpNetwork>()`.
 */
class OtpNetwork : BaseNetwork() {

    /**
     * The scope belongs to this instance and nothing here cancels it. SupervisorJob keeps one
     * failed launch from cancelling the others. The handler receives anything thrown out of a
     * launched block, including an exception thrown by a caller's callback.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("OtpNetwork")
    )
    /**
     * Used only to decode responses. Request bodies are encoded with otpRequestJson, so encoding
     * and decoding do not share the same defaults setting.
     */
    private val json: Json = AppJson.json
    // Encoder for the request bodies: `encodeDefaults = true` makes fields
    // holding their default values (such as a non-null `purpose`) always
    // appear on the wire.
    private val otpRequestJson = Json(AppJson.json) { encodeDefaults = true }

    /**
     * Sends an OTP code.
     *
     * @param request The OTP send request.
     * @param onResult Callback invoked with the [SendOtpResponse], or null on failure.
     */
    fun sendOtp(
        request: SendOtpRequest,
        onResult: (SendOtpResponse?) -> Unit,
    ) {
        val callback = onResult
        // This runs on Dispatchers.Default, so onResult is called on a background thread.
        // getOrNull collapses the Result, so every ApiError reaches the caller only as null.
        scope.launch { callback(sendOtpAsync(request).getOrNull()) }
    }

    /**
     * Returns a Result instead of throwing. Every failure except coroutine cancellation comes back
     * as Result.failure holding an ApiError. Cancellation is rethrown so the calling coroutine
     * stops normally.
     */
    suspend fun sendOtpAsync(request: SendOtpRequest): Result<SendOtpResponse> {
        // Email OTP goes through a dedicated endpoint with a body that
        // carries no `channel`.
        if (request.channel == "EMAIL") {
            // The match is exact and case-sensitive. A channel of "EMAIL" takes this branch, but
            // "email" or "Email" is posted to the SEND_OTP endpoint like any other channel. Only
            // email and purpose are carried over.
            return sendEmailOtpAsync(
                SendOtpEmailRequest(email = request.email, purpose = request.purpose),
            )
        }
        // The key is created once per call, before the request, and goes into the header of this
        // one POST. The next call to this method asks IdempotencyKey.fresh() for another key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OtpNetwork"
        val operation = "sendOtp"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/otp/", "SEND_OTP"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(otpRequestJson.encodeToString(request))
            }
            val status = response.status.value
            // The body is read before the status is checked so that error responses can also be
            // parsed. If reading fails, the return inside the lambda leaves sendOtpAsync at once
            // with that failure and skips every check below.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                // The raw error body goes to apiErrorForErrorBody together with the status, so the
                // server's reported details can shape the ApiError.
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A body that is only whitespace counts as blank. For example, a 204 with no body
            // becomes ApiError.Server "empty_response" carrying 204, not a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decoding has its own try so that a malformed 2xx body is reported as a server
            // decode_error with the real status. Without it, the failure would fall through to the
            // outer network catches.
            try {
                val decoded = json.decodeFromString<SendOtpResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The shared mapper builds the ApiError from this exception and receives the tag and
            // operation for its own use. Nothing is logged here.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Placed before the IOException and Throwable catches so that a timeout surfaces as
            // ApiError.Timeout and not as a generic network_error.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection and socket failures are caught here. If the exception has no message,
            // fixed text is used instead.
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Catches everything else, including throwables that are not Exceptions. All of them
            // are reported as network_error, whatever their origin.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Verifies an OTP code and completes authentication.
     *
     * @param request The OTP verification request containing the OTP code.
     * @param onResult Callback invoked with the [VerifyOtpResponse], or null on failure.
     */
    fun verifyOtp(
        request: VerifyOtpRequest,
        onResult: (VerifyOtpResponse?) -> Unit,
    ) {
        val callback = onResult
        scope.launch { callback(verifyOtpAsync(request).getOrNull()) }
    }

    /**
     * Follows the same steps and error mapping as sendOtpAsync, but posts to the VERIFY_OTP
     * endpoint and decodes a VerifyOtpResponse.
     */
    suspend fun verifyOtpAsync(request: VerifyOtpRequest): Result<VerifyOtpResponse> {
        // Mirror of the sendOtp branch above: email OTP goes
        // through the dedicated verify-otp-email endpoint.
        if (request.channel == "EMAIL") {
            // Only the five listed fields are copied, so channel is not sent on this path. The
            // same exact "EMAIL" match applies, so a lowercase "email" goes to VERIFY_OTP.
            return verifyEmailOtpAsync(
                VerifyOtpEmailRequest(
                    email = request.email,
                    otp = request.otp,
                    purpose = request.purpose,
                    deviceId = request.deviceId,
                    platform = request.platform,
                ),
            )
        }
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OtpNetwork"
        val operation = "verifyOtp"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/otp/", "VERIFY_OTP"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(otpRequestJson.encodeToString(request))
            }
            val status = response.status.value
            // As in sendOtpAsync, a failed read returns straight from verifyOtpAsync through the
            // lambda's return, before the status is looked at.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<VerifyOtpResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                // A 2xx response whose body does not match VerifyOtpResponse still reaches the
                // caller as a failure, carrying the status.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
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
     * Email-OTP send: posts to the dedicated `send-otp-email` endpoint.
     */
    suspend fun sendEmailOtpAsync(request: SendOtpEmailRequest): Result<SendOtpResponse> {
        // Unlike sendOtpAsync, this method makes no channel check, so it can also be called
        // directly with an email request. Its own operation name makes log lines read
        // sendOtpEmail.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OtpNetwork"
        val operation = "sendOtpEmail"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/otp/", "send-otp-email"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // The body is encoded with otpRequestJson, like the phone path, so the same
                // defaults rule applies to SendOtpEmailRequest.
                setBody(otpRequestJson.encodeToString(request))
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<SendOtpResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                // The decode failure keeps the HTTP status, so a caller can tell a malformed
                // success apart from an error response.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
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
     * Email-OTP verify: posts to the dedicated `verify-otp-email`
     * endpoint; success returns a [VerifyOtpResponse].
     */
    suspend fun verifyEmailOtpAsync(request: VerifyOtpEmailRequest): Result<VerifyOtpResponse> {
        // verifyOtpAsync calls this for the EMAIL channel, and it can also be called directly. Log
        // lines read verifyOtpEmail rather than verifyOtp.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OtpNetwork"
        val operation = "verifyOtpEmail"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/otp/", "verify-otp-email"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(otpRequestJson.encodeToString(request))
            }
            val status = response.status.value
            // The body is read up to the same cap as on every other path. A read failure returns
            // before the status check.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<VerifyOtpResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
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
     * shared() asks SeldaroKoin on every call, so whether callers get one instance depends on how
     * OtpNetwork is registered there. Each instance owns a separate coroutine scope.
     */
    companion object {
        /** Resolves the shared instance from Koin root scope. */
        fun shared(): OtpNetwork = SeldaroKoin.get()
    }
}
