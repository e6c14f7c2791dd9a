package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.compliance.network.DownloadDataExportRequest
import com.seldaro.core.feature.compliance.network.DownloadDataExportResponse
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * KMP engine bridging the `api/compliance/` REST contract (transport layer).
 */
class ComplianceNetwork : IComplianceNetwork {

    companion object {
        /** Shared engine resolved from the Koin root scope (single registration). */
        fun shared(): ComplianceNetwork = SeldaroKoin.get()
    }

    val json: Json = AppJson.json

    override suspend fun downloadExportAsync(
        request: DownloadDataExportRequest?
    ): Result<DownloadDataExportResponse> {
        // One key per call, made before the request is built. A repeat of this call gets a new
        // key, so the server can only match duplicates of a single invocation.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComplianceNetwork"
        val operation = "downloadExport"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/compliance/", "DOWNLOAD_DATA_EXPORT")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is kept so the blank-body and decode failures below can report it.
            val status = response.status.value
            // Body is read with a size cap; a read failure is returned as is.
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }
            // Non-2xx is checked only after the body is read, so the error body can be turned into
            // a typed ApiError.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with an empty or whitespace-only body is a server error, not a failed decode.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // This inner try keeps decode failures apart from transport failures: a bad 2xx body
            // becomes "decode_error" with the status, never "network_error".
            try {
                val decoded = json.decodeFromString(DownloadDataExportResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the Exception catch
                // below.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        status
                    )
                )
            }
        } catch (e: CancellationException) {
            // Must stay the first catch; otherwise the Throwable catch would turn cancellation
            // into a failed Result.
            throw e
        } catch (e: ResponseException) {
            // Failures raised with an HTTP response attached are mapped by the shared helper, not
            // reported as network errors.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay above IOException, which this exception extends in Ktor; moved
            // below, timeouts would be reported as network errors.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            // Anything else, including Errors, is reported as a network failure instead of being
            // thrown.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    override suspend fun downloadReturnLabelAsync(
        request: DownloadReturnLabelRequest?
    ): Result<DownloadReturnLabelResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall("ComplianceNetwork", "downloadReturnLabel") {
            client.request(path(path = Endpoints.DOWNLOAD_RETURN_LABEL)) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // A null request sends an empty body rather than serializing null, though the JSON
                // content type is still set.
                if (request == null) setBody(EmptyContent) else setBody(request)
            }
        }
    }

    override suspend fun initiateAccountDeletionAsync(
        request: InitiateAccountDeletionRequest?
    ): Result<InitiateAccountDeletionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall("ComplianceNetwork", "initiateAccountDeletion") {
            client.request(path(path = Endpoints.INITIATE_ACCOUNT_DELETION)) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                if (request == null) setBody(EmptyContent) else setBody(request)
            }
        }
    }

    override suspend fun confirmAccountDeletionAsync(
        request: ConfirmAccountDeletionRequest?
    ): Result<ConfirmAccountDeletionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall("ComplianceNetwork", "confirmAccountDeletion") {
            client.request(path(path = Endpoints.CONFIRM_ACCOUNT_DELETION)) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                if (request == null) setBody(EmptyContent) else setBody(request)
            }
        }
    }

    override suspend fun cancelAccountDeletionAsync(
        request: CancelAccountDeletionRequest?
    ): Result<CancelAccountDeletionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall("ComplianceNetwork", "cancelAccountDeletion") {
            client.request(path(path = Endpoints.CANCEL_ACCOUNT_DELETION)) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                if (request == null) setBody(EmptyContent) else setBody(request)
            }
        }
    }
}
