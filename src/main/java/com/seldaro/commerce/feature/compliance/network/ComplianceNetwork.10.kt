package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.compliance.network.CancelDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CancelDataDeletionResponse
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

/**
 * Typed Ktor client for the compliance service (`/api/compliance/...`).
 *
 * Every request goes through [seldaroClient] with the REST host from
 * [SeldaroConfig.getRestApiEndPointFor]. `cancel-deletion` is a state-changing POST, so it
 * carries a fresh `Idempotency-Key`.
 *
 * Failures are mapped to [ApiError]: non-2xx bodies via the shared error-body mapping, timeouts as
 * [ApiError.Timeout], and transport problems as [ApiError.Network].
 */
class ComplianceNetwork : IComplianceNetwork {

    companion object {
        private const val TAG = "ComplianceNetwork"

        fun shared(): ComplianceNetwork = SeldaroKoin.get()
    }

    val json = AppJson.json

    /**
     * Cancels a pending data-deletion request.
     */
    override suspend fun cancelDeletionAsync(
        request: CancelDataDeletionRequest,
    ): Result<CancelDataDeletionResponse> {
        // One key per call: the same attempt keeps it, but a caller that calls this again sends a
        // new key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "CANCEL_DATA_DELETION")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a read failure returns as-is, skipping the catches below.
            val body = response.readCappedResponseBody(tag = TAG, operation = "cancelDeletion")
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "cancelDeletion: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx is a server failure, not a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "cancelDeletion: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            // Inner catch so a bad 2xx payload becomes a Server error with the status, instead of
            // reaching the outer catch-all as Network.
            try {
                val decoded = json.decodeFromString(CancelDataDeletionResponse.serializer(), body)
                SeldaroLogger.d(TAG, "cancelDeletion: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "cancelDeletion: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag = TAG, operation = "cancelDeletion"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "cancelDeletion timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "cancelDeletion I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "cancelDeletion failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
