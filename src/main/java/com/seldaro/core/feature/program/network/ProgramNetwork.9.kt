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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

class ProgramNetwork : BaseNetwork(), IProgramNetwork {

    companion object {
        /** Resolves the library's shared [ProgramNetwork] from the Koin root scope. */
        fun shared(): ProgramNetwork = SeldaroKoin.get()
    }

    override suspend fun listStepsAsync(request: ProgramIdRequest): Result<ProgramStepListResponse> {
        // One key per call, made before the request and sent as the Idempotency-Key header.
        val requestId = IdempotencyKey.fresh()
        val json = decoder
        val fn = "listSteps"
        val source = "ProgramNetwork"
        val result: Result<ProgramStepListResponse> = try {
            // The labelled run lets early exits yield this block's value instead of returning from
            // the function, so every outcome still passes through failOnErrorEnvelope.
            run attempt@{
                val client = seldaroClient
                val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "steps/list")
                val response = client.post(endPoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", requestId)
                    setBody(request)
                }
                val httpStatus = response.status.value

                // A failed body read is passed on as it is.
                val body = readCappedResponseBody(response, source, fn).getOrElse { return@attempt Result.failure(it) }
                if (response.status.isSuccess()) {
                    // A blank 2xx body is reported as empty_response rather than reaching the
                    // decoder and becoming decode_error.
                    if (body.isBlank()) {
                        SeldaroLogger.e(source, "$fn: blank response body")
                        return@attempt Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpStatus)
                        )
                    }
                    try {
                        val deserialized = json.decodeFromString<ProgramStepListResponse>(body)
                        SeldaroLogger.d(source, "$fn: success")
                        Result.success(deserialized)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // 2xx with an undecodable body is reported as a server error.
                        SeldaroLogger.e(source, "$fn: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus)
                        )
                    }
                } else {
                    SeldaroLogger.e(source, "$fn: HTTP error (${httpStatus})")
                    // A non-2xx status returns a failure built from the already read body, with no
                    // decode attempt.
                    Result.failure(apiErrorForErrorBody(httpStatus, body))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown here too, so cancellation during the request or body read propagates.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, source, fn))
        } catch (e: HttpRequestTimeoutException) {
            // Caught before the IOException fallback: HttpRequestTimeoutException is an IOException.
            SeldaroLogger.e(source, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(source, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(source, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Applied to success and failure alike; the lambdas give the envelope check the decoded
        // response's status and message.
        return failOnErrorEnvelope(result, "ProgramNetwork", "listSteps", { it.status }, { it.message })
    }
}
