/*
 * Drives a three-step media upload. First it asks the server for a pre-signed upload URL, then it
 * PUTs the raw bytes to that URL, then it confirms the file with the server. Presign and confirm
 * each come in two styles: callback methods that launch on the class's own scope and report null
 * on any failure, and suspend methods that return a Result carrying a mapped error. The byte
 * upload is a suspend call on a separate, lazily built client with long timeouts, retried in a
 * loop. Callers run the steps in order and supply the upload URL and file id for the later steps
 * themselves.
 */
package com.seldaro.media.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MediaNetwork : BaseNetwork() {

    /**
     * Background scope for the callback methods. SupervisorJob keeps one failed launch from
     * cancelling the others, and uncaught throwables reach the logging handler. Callbacks run on a
     * Default-dispatcher thread, so a caller that needs the main thread must switch to it itself.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    // Separate client with long timeouts for the R2 PUT.
    private val r2Client: HttpClient by lazy {
        // Built on first use, and only uploadToR2 uses it; presign and confirm keep using
        // seldaroClient.
        HttpClient {
            install(HttpTimeout) {
                // 600_000 ms is ten minutes for the whole request, and the same limit applies to
                // socket inactivity, so a large body on a slow link is not cut off early.
                // Connecting gets 30 seconds.
                requestTimeoutMillis = 600_000L
                connectTimeoutMillis = 30_000L
                socketTimeoutMillis = 600_000L
            }
        }
    }

    /**
     * Step 1 - POST /api/v1/media/presign. Ask the server for a pre-signed R2 upload URL.
     */
    fun presign(
        request: PresignRequest,
        onResult: (PresignResponse?) -> Unit,
    ) {
        scope.launch {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                api = MEDIA_API,
                name = "presign",
            )
            try {
                val res = seldaroClient.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    // A fresh key is made on every call, so calling presign twice sends two
                    // distinct keys.
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(request)
                }
                // On a non-2xx status the body is never read or decoded; the caller just gets
                // null.
                if (!res.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "presign: HTTP ${res.status.value}")
                    onResult(null)
                    return@launch
                }
                // Decoding as a nullable type lets a JSON null body reach onResult as null instead
                // of throwing.
                onResult(decoder.decodeFromString<PresignResponse?>(res.bodyAsText()))
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine stops instead of reporting null. Every
                // other throwable, decode errors included, becomes a logged null result.
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "presign failed", e)
                onResult(null)
            }
        }
    }

    /**
     * Step 2 - PUT the file bytes directly to R2 using the pre-signed URL.
     * Tries up to [maxRetries] times.
     *
     * @return true on success, false after all retries are exhausted.
     */
    suspend fun uploadToR2(
        uploadUrl: String,
        bytes: ByteArray,
        mimeType: String,
        maxRetries: Int = 3,
    ): Boolean {
        // Attempts run back to back with no delay. The attempt index is zero-based, so the logs
        // show 1 to maxRetries. With maxRetries of 0 or less the body never runs and the method
        // returns false.
        repeat(maxRetries) { attempt ->
            try {
                val response = r2Client.put(uploadUrl) {
                    header(HttpHeaders.ContentType, mimeType)
                    // Content-Length must match the actual bytes sent.
                    header(HttpHeaders.ContentLength, bytes.size.toLong())
                    setBody(bytes)
                }
                // Returning inside repeat's inline lambda exits uploadToR2 itself on the first
                // 2xx.
                if (response.status.isSuccess()) return true
                SeldaroLogger.w(TAG, "R2 upload attempt ${attempt + 1} failed: ${response.status}")
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.w(TAG, "R2 upload attempt ${attempt + 1} threw: ${e.message}")
                // True only on the final pass, e.g. attempt 2 when maxRetries is 3.
                if (attempt == maxRetries - 1) {
                    SeldaroLogger.e(TAG, "R2 upload exhausted retries", e)
                }
            }
        }
        return false
    }

    /**
     * Step 3 - POST /api/v1/media/{fileId}/confirm. Finalises the upload on the server.
     * Passes the confirmed [MediaFile] to [onResult] on success, null on failure.
     */
    fun confirm(
        fileId: String,
        onResult: (MediaFile?) -> Unit,
    ) {
        scope.launch {
            // fileId is interpolated into the endpoint name as given, with no escaping here.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                api = MEDIA_API,
                name = "$fileId/confirm",
            )
            try {
                val res = seldaroClient.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                }
                if (!res.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "confirm: HTTP ${res.status.value}")
                    // error throws IllegalStateException, and the catch below turns it into a
                    // logged null result. So to the caller a non-2xx reply looks the same as a
                    // network failure.
                    error("Server returned ${res.status.value}")
                }
                val result = decoder.decodeFromString(
                    MediaConfirmResponse.serializer(),
                    res.bodyAsText(),
                )
                // The payload may itself be null, and onResult receives that exactly as it would a
                // failure.
                onResult(result.payload)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "confirm failed for fileId=$fileId", e)
                onResult(null)
            }
        }
    }

    /**
     * Result-returning presign. Success holds the decoded reply. Each failure path maps to an
     * error value, so only cancellation escapes as an exception.
     */
    suspend fun presignAsync(request: PresignRequest): Result<PresignResponse> {
        val op = "presign"
        // The key is generated once, before the try, so it stays fixed for this call.
        val idem = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val res = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(MEDIA_API, op),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val status = res.status.value
            // The body is read before the status check so an error reply's body can feed
            // apiErrorForErrorBody. If reading fails, getOrElse is inline, so its return hands
            // that failure straight back from presignAsync.
            val body = readCappedResponseBody(res, TAG, op).getOrElse { return Result.failure(it) }
            if (!res.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body gets its own empty_response code instead of falling into
            // decode_error.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString(PresignResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeErr.message}",
                        httpCode = status,
                    ),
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
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

    /**
     * Follows the same flow and error mapping as presignAsync, except that no request body is sent
     * and the file is unwrapped from the MediaConfirmResponse envelope.
     */
    suspend fun confirmAsync(fileId: String): Result<MediaFile> {
        val op = "confirm"
        val idem = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val res = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    api = MEDIA_API,
                    name = "$fileId/confirm",
                ),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
            }
            val status = res.status.value
            // As in presignAsync, a failed or refused body read returns its own failure before any
            // status handling.
            val body = readCappedResponseBody(res, TAG, op).getOrElse { return Result.failure(it) }
            if (!res.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Like confirm: the envelope's payload is the file; a missing one is a decode error.
                val decoded = json.decodeFromString(MediaConfirmResponse.serializer(), body).payload ?: error("no payload")
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (decodeErr: Exception) {
                // This also catches the "no payload" IllegalStateException above, so a 2xx
                // envelope without a file reports decode_error with that message.
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeErr.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // ResponseException mapping is delegated entirely to apiErrorForResponseException,
            // which gets the tag and op for its own logging.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

    companion object {
        /**
         * Passed as the api argument to getRestApiEndPointFor, paired with a name of "presign" or
         * "<fileId>/confirm".
         */
        private const val MEDIA_API = "/api/v1/media/"
        private const val TAG = "MediaNetwork"

        /**
         * Resolves the instance from Koin. Whether repeated calls return the same object depends
         * on how it is registered there.
         */
        fun shared(): MediaNetwork = SeldaroKoin.get<MediaNetwork>()
    }
}
