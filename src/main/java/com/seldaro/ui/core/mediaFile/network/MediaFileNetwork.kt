/*
 * Sends media-file retrieve, create and upload requests as JSON POSTs and turns each reply into a
 * Kotlin Result. Each suspend method follows the same path: it sends the request with a new
 * idempotency key, reads the capped body, and checks status, then blankness, then decoding. It
 * maps transport exceptions to ApiError variants and rethrows cancellation. The callback methods
 * run those suspend methods in the class's own coroutine scope and collapse failures to null.
 * Instances come from Koin through shared().
 */
package com.seldaro.ui.core.mediaFile.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.mediaFile.network.MediaFileCreateRequest
import com.seldaro.core.feature.mediaFile.network.MediaFileCreateResponse
import com.seldaro.core.feature.mediaFile.network.MediaFileRetrieveRequest
import com.seldaro.core.feature.mediaFile.network.MediaFileRetrieveResponse
import com.seldaro.core.feature.mediaFile.network.MediaFileUploadRequest
import com.seldaro.core.feature.mediaFile.network.MediaFileUploadResponse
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

class MediaFileNetwork {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for the other calls, and the
     * handler logs any exception that escapes a launched block.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("MediaFileNetwork")
    )

    /**
     * onResult runs on a Dispatchers.Default thread, not the caller's thread, and receives null on
     * any failure, so the ApiError detail is lost; use retrieveAsync to keep it.
     */
    fun retrieve(request: MediaFileRetrieveRequest, onResult: (MediaFileRetrieveResponse?) -> Unit) {
        scope.launch { onResult(retrieveAsync(request).getOrNull()) }
    }

    fun create(request: MediaFileCreateRequest, onResult: (MediaFileCreateResponse?) -> Unit) {
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    fun upload(request: MediaFileUploadRequest, onResult: (MediaFileUploadResponse?) -> Unit) {
        scope.launch { onResult(uploadAsync(request).getOrNull()) }
    }

    suspend fun retrieveAsync(
        request: MediaFileRetrieveRequest,
    ): Result<MediaFileRetrieveResponse> {
        // A new key is made on every call, so calling twice with an equal request sends two
        // different Idempotency-Key values.
        val requestId = IdempotencyKey.fresh()

        val tag = "MediaFileNetwork"
        val operation = "retrieve"

        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/media/", "RETRIEVE_MEDIA_FILE")) {
                setBody(request)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
            }

            val status = response.status.value
            // The body is read before the status check so that error replies still have their body
            // for apiErrorForErrorBody; a read failure returns early through the non-local return
            // in onFailure.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            bodyResult.onFailure { return Result.failure(it) }
            // This cannot throw, because a failed bodyResult has already returned on the line
            // above.
            val body = bodyResult.getOrThrow()

            // Any status outside 200–299, for example a 404 with a JSON error body, becomes
            // whatever ApiError apiErrorForErrorBody builds from that status and body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            // A 2xx reply with an empty or whitespace-only body, such as a 204, is a failure
            // rather than a decode attempt; the error is Server("empty_response") with the real
            // status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }

            // Decoding has its own try block so that a malformed 2xx body is reported as
            // Server("decode_error") with the HTTP status, not as a network error from the outer
            // catches.
            try {
                val decoded = json.decodeFromString<MediaFileRetrieveResponse>(body)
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
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Repeats retrieveAsync step for step, with only the endpoint key and response type changed,
     * so a change to the error mapping must be made in all three async methods.
     */
    suspend fun createAsync(
        request: MediaFileCreateRequest,
    ): Result<MediaFileCreateResponse> {
        val requestId = IdempotencyKey.fresh()

        val tag = "MediaFileNetwork"
        val operation = "create"

        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/media/", "CREATE_MEDIA_FILE")) {
                setBody(request)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
            }

            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            // As in retrieveAsync, a body-read failure returns directly and skips the status
            // check.
            bodyResult.onFailure { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }

            // A decode failure here keeps the 2xx status in the Server error, so callers can tell
            // it apart from an HTTP error.
            try {
                val decoded =
                    json.decodeFromString<MediaFileCreateResponse>(body)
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
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Sends the upload request as a JSON body like the other two methods, so whatever the request
     * holds is serialized through the client's JSON setup rather than sent as multipart.
     */
    suspend fun uploadAsync(
        request: MediaFileUploadRequest,
    ): Result<MediaFileUploadResponse> {
        val requestId = IdempotencyKey.fresh()

        val tag = "MediaFileNetwork"
        val operation = "upload"

        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/media/", "UPLOAD_MEDIA_FILE")) {
                setBody(request)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
            }

            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            bodyResult.onFailure { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                // As in the other methods, an empty 2xx upload reply is a failure, so the server
                // must return a decodable MediaFileUploadResponse for success.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }

            try {
                val decoded =
                    json.decodeFromString<MediaFileUploadResponse>(body)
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
            // The status and message mapping is left to apiErrorForResponseException, which also
            // gets tag and operation for its logging.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Set once at construction from AppJson, so all three methods decode with the same shared Json
     * configuration.
     */
    val json: Json = AppJson.json

    companion object {
        fun shared(): MediaFileNetwork {
            // Resolves the instance from the global Koin container; Koin must be started with a
            // MediaFileNetwork definition, or get throws, and whether callers share one instance
            // depends on how that definition is declared.
            return KoinPlatform.getKoin().get<MediaFileNetwork>()
        }
    }
}
