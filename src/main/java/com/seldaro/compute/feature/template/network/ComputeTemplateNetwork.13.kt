package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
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

// -----------------------------------------------------------
// Network impl — Ktor + kotlinx-serialization
// -----------------------------------------------------------

/**
 * REST client for compute templates.
 */
class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    companion object {
        private const val LOG_TAG = "ComputeTemplateNetwork"
        fun shared(): ComputeTemplateNetwork =
            SeldaroKoin.get()
    }

    // ============================================
    // Templates
    // ============================================


    override suspend fun installTemplateAsync(request: InstallComputeTemplateRequest): Result<RetrieveComputeTemplateResponse> {
        // Stays 0 when no response arrives, for example when post throws before any status is
        // received.
        var _sdkStatus = 0
        val _sdkOp = "installTemplate"
        // One key per call of this method, so a second call for the same install is sent with a
        // different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/compute",
                    "/templates/marketplace/install"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            _sdkStatus = response.status.value
            // The body is read before the status check so that error bodies can be turned into an
            // ApiError. A read failure is returned as is.
            val bodyText = readCappedResponseBody(response, LOG_TAG, _sdkOp).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "$_sdkOp: HTTP error ($_sdkStatus)")
                return Result.failure(apiErrorForErrorBody(_sdkStatus, bodyText))
            }
            // A 2xx response with a blank body is reported as empty_response instead of as a
            // decode_error.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "$_sdkOp: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = _sdkStatus))
            }
            try {
                val decoded = decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer(), bodyText)
                SeldaroLogger.d(LOG_TAG, "$_sdkOp: success")
                return Result.success(decoded)
            } catch (decodeErr: Exception) {
                // Cancellation during decoding is rethrown for the same reason as in the outer
                // catch, instead of being reported as a decode_error.
                if (decodeErr is CancellationException) throw decodeErr
                SeldaroLogger.e(LOG_TAG, "$_sdkOp: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                return Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${decodeErr.message}", statusCode = _sdkStatus))
            }
        } catch (clientErr: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops; turning it into a
            // Result.failure would let the caller carry on as if the request had simply failed.
            if (clientErr is CancellationException) throw clientErr
            // Branch order matters: Ktor's timeout exception is an IOException, so its branch must
            // stay above the IOException branch or timeouts would be reported as network_error.
            return when (clientErr) {
                is ResponseException -> {
                    Result.failure(apiErrorForResponseException(clientErr, LOG_TAG, _sdkOp))
                }
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e(LOG_TAG, "$_sdkOp timed out: ${clientErr.message}", clientErr)
                    Result.failure(
                        ApiError.Timeout(
                            message = clientErr.message ?: "Request timed out",
                            cause = clientErr
                            )
                    )
                }
                is java.io.IOException -> {
                    SeldaroLogger.e(LOG_TAG, "$_sdkOp I/O error: ${clientErr.message}", clientErr)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = clientErr.message ?: "Network I/O error",
                            cause = clientErr
                        )
                    )
                }
                else -> {
                    SeldaroLogger.e(LOG_TAG, "$_sdkOp failed: ${clientErr.message}", clientErr)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = clientErr.message ?: "Network request failed",
                            cause = clientErr
                        )
                    )
                }
            }
        }
    }

}
