package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.experiment.network.RetrieveExperimentRequest
import com.seldaro.core.feature.experiment.network.RetrieveExperimentResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException

/**
 * Wraps every outcome in a Result. Only coroutine cancellation escapes as an exception.
 */
class ExperimentNetwork : IExperimentNetwork {
    val json: Json = AppJson.json

    companion object {
        fun shared(): ExperimentNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun retrieveAsync(
        request: RetrieveExperimentRequest
    ): Result<RetrieveExperimentResponse> {
        // A new key is made on each call, so separate calls never share an Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ExperimentNetwork"
        val action = "retrieve"
        return try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/experiment/", "RETRIEVE_EXPERIMENT"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(
                    request
                )
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can be turned into
            // an ApiError. A failed read returns its own failure at once.
            val body = readCappedResponseBody(response, tag, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body is reported as empty_response, not as a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<RetrieveExperimentResponse>(body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
