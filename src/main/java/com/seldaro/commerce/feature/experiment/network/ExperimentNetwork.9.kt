package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.experiment.network.ExperimentActionRequest
import com.seldaro.core.feature.experiment.network.ExperimentActionResponse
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class ExperimentNetwork : IExperimentNetwork {
    private val json: Json = AppJson.json

    companion object {
        private const val TAG = "ExperimentNetwork"

        fun shared(): ExperimentNetwork {
            return KoinPlatform.getKoin().get<ExperimentNetwork>()
        }
    }

    // =========================================================================
    // MARK: - complete
    // =========================================================================

    override suspend fun completeAsync(
        request: ExperimentActionRequest,
    ): Result<ExperimentActionResponse> {
        val op = "complete"
        // A new key is made on every call, so calling completeAsync again for the same request
        // sends a different Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        try {
            val httpResponse = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/experiment/", "COMPLETE_EXPERIMENT")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            // The body is read before the status check so that error responses can pass their text
            // to apiErrorForErrorBody; a failed read returns that failure as is.
            val text = readCappedResponseBody(httpResponse, TAG, op)
                .getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // A 2xx with a blank body is reported as empty_response rather than as a decode error.
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            return try {
                val decoded = json.decodeFromString<ExperimentActionResponse>(text)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate
            throw e
        } catch (e: ResponseException) {
            // Failures Ktor raises as ResponseException are mapped here instead of by the status
            // check above.
            return Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            // This catch stays ahead of the IOException one because Ktor's timeout exception is an
            // IOException subtype and would otherwise be reported as network_error.
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            // Everything else, Errors included, becomes a network_error failure instead of being
            // thrown.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }
}
