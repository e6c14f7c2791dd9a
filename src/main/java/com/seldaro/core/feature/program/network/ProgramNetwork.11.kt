package com.seldaro.core.feature.program.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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

class ProgramNetwork : BaseNetwork(), IProgramNetwork {

    // ── IProgramNetwork ───────────────────────────────────────────────────────

    override suspend fun leaveAsync(request: ProgramIdRequest): Result<ProgramEnrollmentResponse> {
        // Made once per call, before the try, so the single request this call sends carries one
        // key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val op = "leave"
        val result: Result<ProgramEnrollmentResponse> = try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "leave")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, op)
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                // Body could not be read: hand the read failure through unchanged.
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                when {
                    response.status.isSuccess() ->
                        if (body.isBlank()) {
                            SeldaroLogger.e(tag, "$op: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                        } else {
                            try {
                                val decoded = json.decodeFromString(ProgramEnrollmentResponse.serializer(), body)
                                SeldaroLogger.d(tag, "$op: success")
                                Result.success(decoded)
                            } catch (e: CancellationException) {
                                // Same as the outer handler: cancellation during decoding must not
                                // be reported as a decode_error.
                                throw e
                            } catch (e: Exception) {
                                // A 2xx the client cannot decode must fail loudly,
                                // not surface as a synthetic success.
                                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        "decode_error",
                                        "Response could not be decoded: ${e.message}",
                                        code,
                                    ),
                                )
                            }
                        }
                    else -> {
                        SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                        // The body was read for non-2xx too, so the error can be built from its
                        // contents.
                        Result.failure(apiErrorForErrorBody(code, body))
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown before the broad catches below, so coroutine cancellation propagates
            // instead of becoming a failed Result.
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
        // Runs on every outcome, including decoded successes. The lambdas give it the response's
        // status and message fields.
        return result.failOnErrorEnvelope(tag, op, { it.status }, { it.message })
    }

    companion object {
        /** Shared instance. */
        fun shared(): ProgramNetwork = SeldaroKoin.get()
    }
}
