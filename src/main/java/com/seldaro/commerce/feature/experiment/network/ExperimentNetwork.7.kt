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
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class ExperimentNetwork : IExperimentNetwork {

    companion object {
        /** Root-scoped accessor for consumers outside Koin injection. */
        fun shared(): ExperimentNetwork = KoinPlatform.getKoin().get()
    }

    val json: Json = AppJson.json

    // === IExperimentNetwork ===

    /** Starts the experiment described by the supplied request. */
    override suspend fun startAsync(request: ExperimentActionRequest): Result<ExperimentActionResponse> {
        // A new key is made on every call, so calling startAsync again after a failure sends a
        // different key; only the single POST below carries this one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val op = "start"
        return try {
            val response: HttpResponse = getSeldaroClient().post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/experiment/", "START_EXPERIMENT"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // The body is read before the status is checked so that error responses can still be
            // turned into an ApiError from their payload. A failed read returns from startAsync
            // straight away.
            val payload = response.readCappedResponseBody(tag, op).getOrElse { error ->
                return Result.failure(error)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, payload))
            } else if (payload.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode,
                    ),
                )
            } else {
                try {
                    val decoded = json.decodeFromString<ExperimentActionResponse>(payload)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            statusCode,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // This must stay ahead of the Throwable catch, which would otherwise swallow
            // cancellation.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(underlying = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}

private const val TAG = "ExperimentNetwork"
