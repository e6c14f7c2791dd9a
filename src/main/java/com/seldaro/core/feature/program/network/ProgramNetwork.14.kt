package com.seldaro.core.feature.program.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

/**
 * Default [IProgramNetwork] — sends requests through the shared [seldaroClient] and
 * checks the `status` / `message` envelope via [failOnErrorEnvelope]. No auth header.
 *
 * **Endpoints** (paths under `/api/program/`):
 *
 * | Method  | Path                     |
 * |---------|--------------------------|
 * | review  | POST /api/program/review |
 */
class ProgramNetwork : BaseNetwork(), IProgramNetwork {

    companion object {
        /** Resolves the instance registered in the root Koin scope. */
        fun shared(): ProgramNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(ProgramNetwork::class, null, null)
    }

    // ── IProgramNetwork: reviewAsync ──────────────────────────────
    override suspend fun reviewAsync(request: ReviewSubmissionRequest): Result<ProgramSubmissionResponse> {
        // One key per call, created outside the request so the header carries the same value for
        // this single submission.
        val key = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val op = "review"
        val result: Result<ProgramSubmissionResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "review")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, op)
            val bodyError = bodyResult.exceptionOrNull()
            // A body read failure wins over the status, so neither HTTP errors nor decoding are
            // attempted on a partial body.
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // Status is checked before blankness, so an empty error body still maps through
                // apiErrorForErrorBody with its code.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(ProgramSubmissionResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown before the broader handlers below so cancellation is never turned into a
            // failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Applied to every outcome, so a 2xx whose decoded envelope carries an error status or
        // message can still become a failure.
        return failOnErrorEnvelope(
            result,
            "ProgramNetwork",
            "review",
            { it.status },
            { it.message }
        )
    }

}
