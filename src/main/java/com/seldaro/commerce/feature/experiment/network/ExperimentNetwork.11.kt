package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.experiment.network.RecordConversionRequest
import com.seldaro.core.feature.experiment.network.RecordConversionResponse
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

internal class ExperimentNetwork internal constructor() : IExperimentNetwork {

    /** Derived from the shared `AppJson`. */
    val json: Json = AppJson.json

    override suspend fun recordConversionAsync(
        request: RecordConversionRequest,
    ): Result<RecordConversionResponse> {
        // Fresh Idempotency-Key sent with this request.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(PATH_PREFIX, "RECORD_CONVERSION")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // The body is read before the status check so error responses can be turned into an
            // ApiError. A failed read returns its own failure and skips all status handling.
            val body = response.readCappedResponseBody(TAG, "recordConversion").getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "recordConversion: HTTP error ($code)")
                return Result.failure(
                    apiErrorForErrorBody(statusCodeValue = code, bodyString = body),
                )
            }
            // A 2xx reply with an empty or whitespace body is reported as empty_response, not as a
            // decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "recordConversion: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = code),
                )
            }
            try {
                Result.success(json.decodeFromString<RecordConversionResponse>(body))
                    .also { SeldaroLogger.d(TAG, "recordConversion: success") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "recordConversion: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", statusCode = code),
                )
            }
        } catch (e: CancellationException) {
            // This must stay ahead of the Throwable handler, or cancellation would be turned into
            // a network_error Result instead of propagating.
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                e.apiErrorForResponseException(
                    tag = TAG,
                    operation = "recordConversion",
                ),
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "recordConversion timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "recordConversion I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "recordConversion failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    // Process-wide instance, resolved from the root Koin scope.
    companion object {
        private const val TAG = "ExperimentNetwork"
        private const val PATH_PREFIX = "/api/experiment/"

        /**
         * This requires Koin to be started with ExperimentNetwork registered in the root scope.
         */
        fun shared(): ExperimentNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(ExperimentNetwork::class)
    }
}
