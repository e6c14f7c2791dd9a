package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

/**
 * [IExperimentNetwork] — Ktor/KMP implementation.
 *
 *  - builds requests via [seldaroClient] and reads the response body **capped**
 *    via [readCappedResponseBody], `tag = "ExperimentNetwork"`;
 *  - success bodies are decoded with [json];
 *  - every `Result.failure` is a typed [ApiError].
 *
 * The endpoint is resolved from [SeldaroConfig] on every request.
 *
 * Obtained via the [shared] accessor, which resolves the instance from the
 * root Koin scope.
 */
public class ExperimentNetwork : IExperimentNetwork {

    public companion object {
        /** Resolves the instance from the root Koin scope. */
        public fun shared(): ExperimentNetwork =
            SeldaroKoin.get<ExperimentNetwork>()
    }

    /** JSON parser shared with the rest of the SDK. */
    public val json: Json = AppJson.json

    public override suspend fun homeBucketAsync(
        request: HomeBucketRequest,
    ): Result<HomeBucketResponse> {
        // Resolved on every call, so a change to the SeldaroConfig endpoint applies to the next
        // request.
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor(EXPERIMENT_RESOURCE, HOME_BUCKET_PATH)
        return postForDecodable(
            url = url,
            body = request,
            op = HOME_BUCKET_OP,
            decode = { body, json -> json.decodeFromString(HomeBucketResponse.serializer(), body) },
            decodeErrorMessage = { errorMessage -> "Response could not be decoded: $errorMessage" },
        )
    }

    public override suspend fun pauseAsync(
        request: ExperimentActionRequest,
    ): Result<ExperimentActionResponse> {
        // One key per call, set before the try, so the single request this call sends carries
        // exactly this value.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = "ExperimentNetwork"
        val op = "pause"
        try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/experiment/", "PAUSE_EXPERIMENT")
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can feed
            // apiErrorForErrorBody. A failed or over-cap read returns its own failure at once.
            val body = readCappedResponseBody(response, tag, op)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body becomes empty_response instead of reaching the decoder, keeping the
            // HTTP status in the error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            return try {
                val decoded = json.decodeFromString<ExperimentActionResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
        } catch (e: CancellationException) {
            // Must stay first: the Throwable catch below would otherwise turn cancellation into a
            // network_error result.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }
}
