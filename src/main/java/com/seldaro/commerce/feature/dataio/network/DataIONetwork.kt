/*
 * Sends the four data import and export calls as JSON POSTs: create import, create export, and the
 * import and export job-status queries. Every outcome becomes a Result whose failure is an
 * ApiError. Each suspend *Async method builds its own request with a fresh idempotency key and
 * reads the capped body. It then checks the status, a blank body and decoding, in that order. The
 * callback overloads run the matching *Async method on one shared background scope and hand the
 * caller the value or null; instances come from Koin through shared().
 */
package com.seldaro.commerce.feature.dataio.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.dataio.network.CreateExportRequest
import com.seldaro.core.feature.dataio.network.CreateExportResponse
import com.seldaro.core.feature.dataio.network.CreateImportRequest
import com.seldaro.core.feature.dataio.network.CreateImportResponse
import com.seldaro.core.feature.dataio.network.ExportJobStatusResponse
import com.seldaro.core.feature.dataio.network.GetJobStatusRequest
import com.seldaro.core.feature.dataio.network.ImportJobStatusResponse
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

class DataIONetwork : IDataIONetwork {
    /**
     * Decoder for 2xx bodies only. The decode step in each *Async method depends on its settings,
     * so changing it changes which response shapes count as success.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other calls in
     * flight. Anything that escapes a coroutine, including an exception thrown by a caller's
     * onResult, goes to the logging handler. Work runs on Dispatchers.Default, so onResult is
     * invoked on a background thread, not the caller's.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(
            "DataIONetwork"
        )
    )

    /**
     * Returns at once; onResult later gets the decoded response or null. Null stands for every
     * failure kind, so callers that need the ApiError must call createImportAsync directly.
     */
    override fun createImport(
        request: CreateImportRequest,
        onResult: (CreateImportResponse?) -> Unit
    ) {
        scope.launch { onResult(createImportAsync(request).getOrNull()) }
    }

    /**
     * Same callback pattern as createImport: null on any failure, invoked on a background thread.
     */
    override fun createExport(
        request: CreateExportRequest,
        onResult: (CreateExportResponse?) -> Unit
    ) {
        scope.launch { onResult(createExportAsync(request).getOrNull()) }
    }

    /**
     * Same callback pattern as createImport, wrapping getImportJobStatusAsync.
     */
    override fun getImportJobStatus(
        request: GetJobStatusRequest,
        onResult: (ImportJobStatusResponse?) -> Unit
    ) {
        scope.launch { onResult(getImportJobStatusAsync(request).getOrNull()) }
    }

    /**
     * Same callback pattern as createImport, wrapping getExportJobStatusAsync.
     */
    override fun getExportJobStatus(
        request: GetJobStatusRequest,
        onResult: (ExportJobStatusResponse?) -> Unit
    ) {
        scope.launch { onResult(getExportJobStatusAsync(request).getOrNull()) }
    }

    /**
     * Each distinct kind of failure becomes its own ApiError: transport error, timeout, non-2xx
     * status, blank body and undecodable body. Cancellation is rethrown rather than wrapped.
     */
    suspend fun createImportAsync(request: CreateImportRequest): Result<CreateImportResponse> {
        val tag = "DataIONetwork"
        val op = "createImport"
        // Made once per call, so two calls with an identical request send different keys.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/data/", "CREATE_IMPORT")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Captured before the body read so every later failure can carry the numeric code,
            // e.g. 502.
            val status = response.status.value
            // The body is read before the status check so error responses still have their text
            // for apiErrorForErrorBody. The return inside getOrElse leaves the whole function. A
            // failed read is therefore reported as that read failure even when the status was 4xx
            // or 5xx.
            val raw = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                // Non-2xx bodies are never decoded as CreateImportResponse; the error is built
                // from the status and raw text.
                return Result.failure(apiErrorForErrorBody(status, raw))
            }

            // isBlank also catches whitespace-only bodies. For example, a 200 with a body of a
            // single space gives empty_response with status 200 instead of a decode_error.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            // Nested try so decode failures keep the HTTP status in their ApiError; the outer
            // handlers only see request and transport errors.
            try {
                val result =
                    json.decodeFromString<CreateImportResponse>(raw)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the decode exception's message goes into the ApiError text; the full
                // exception goes to the log.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        status
                    )
                )
            }
        } catch (e: CancellationException) {
            // Handled first so cancellation keeps propagating to the calling coroutine instead of
            // being wrapped by the Throwable catch at the end.
            throw e
        } catch (e: ResponseException) {
            // This branch is reached only if the client itself throws for a bad status. Otherwise
            // a non-2xx response goes through the isSuccess check above.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // Ktor's HttpRequestTimeoutException is a subtype of IOException, so this handler must
            // stay ahead of the IOException one for timeouts to map to Timeout rather than
            // network_error.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            // Last resort: any other throwable, errors included, becomes a network_error failure
            // rather than escaping to the caller.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    /**
     * Same flow as createImportAsync against the CREATE_EXPORT endpoint, decoding a
     * CreateExportResponse on success.
     */
    suspend fun createExportAsync(request: CreateExportRequest): Result<CreateExportResponse> {
        val tag = "DataIONetwork"
        val op = "createExport"
        // New key per call, as in createImportAsync.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/data/", "CREATE_EXPORT")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            val raw = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }

            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            try {
                val result =
                    json.decodeFromString<CreateExportResponse>(raw)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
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
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    /**
     * Same flow as createImportAsync against the JOB_STATUS endpoint. It shares that endpoint and
     * request type with getExportJobStatusAsync and differs only in decoding an
     * ImportJobStatusResponse.
     */
    suspend fun getImportJobStatusAsync(request: GetJobStatusRequest): Result<ImportJobStatusResponse> {
        val tag = "DataIONetwork"
        val op = "getImportJobStatus"
        // Even this status query sends a new key each time, so repeated polls carry distinct keys.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/data/", "JOB_STATUS")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            val raw = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }

            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            try {
                val result =
                    json.decodeFromString<ImportJobStatusResponse>(raw)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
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
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    /**
     * Posts to the same JOB_STATUS endpoint as getImportJobStatusAsync with the same request type.
     * The only difference is that a 2xx body is decoded as ExportJobStatusResponse.
     */
    suspend fun getExportJobStatusAsync(request: GetJobStatusRequest): Result<ExportJobStatusResponse> {
        val tag = "DataIONetwork"
        val op = "getExportJobStatus"
        // New key per poll, as in getImportJobStatusAsync.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/data/", "JOB_STATUS")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            val raw = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }

            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            try {
                val result =
                    json.decodeFromString<ExportJobStatusResponse>(raw)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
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
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }


    companion object {
        /**
         * Resolves the instance from the global Koin container. Koin must be started with a
         * DataIONetwork definition before the first call, otherwise get() throws. Whether callers
         * share one instance, and so one scope, depends on that definition.
         */
        fun shared(): DataIONetwork = KoinPlatform.getKoin().get()
    }
}
