package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.experiment.network.UpdateExperimentRequest
import com.seldaro.core.feature.experiment.network.UpdateExperimentResponse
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
import kotlinx.serialization.decodeFromString

/**
 * Network client for the experiment REST endpoints. Provides `updateAsync`,
 * returning `Result<UpdateExperimentResponse>`.
 */
class ExperimentNetwork : IExperimentNetwork {

    companion object {
        /**
         * Resolves the instance from the Koin container, not a new one.
         */
        fun shared(): ExperimentNetwork {
            return SeldaroKoin.get()
        }
    }

    val json = AppJson.json

    /** Sends one POST to update an experiment; not retried. */
    override suspend fun updateAsync(request: UpdateExperimentRequest): Result<UpdateExperimentResponse> {
        // Fresh idempotency key sent with the request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ExperimentNetwork"
        val operation = "update"

        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/experiment/", "UPDATE_EXPERIMENT")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed capped read is returned as is.
            val text = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }

            // A 2xx with a blank body is reported as empty_response rather than left to fail
            // decoding.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }

            try {
                val decoded = json.decodeFromString<UpdateExperimentResponse>(text)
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
            Result.failure(ApiError.Timeout(cause = e.message ?: "Request timed out", underlying = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", cause = e.message ?: "Network I/O error", underlying = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", cause = e.message ?: "Network request failed", underlying = e))
        }
    }
}
