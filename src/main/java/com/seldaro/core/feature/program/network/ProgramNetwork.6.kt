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
import io.ktor.client.request.HttpRequestBuilder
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

public class ProgramNetwork : BaseNetwork(), IProgramNetwork {

    public companion object {
        /** Root-scope singleton for composition roots / non-injection code. */
        public fun shared(): ProgramNetwork = SeldaroKoin.get<ProgramNetwork>()
    }

    // ==================== Get Program ====================

    override suspend fun getAsync(request: ProgramIdRequest?): Result<ProgramDetailResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        val tag = "ProgramNetwork"
        val methodName = "get"
        val result: Result<ProgramDetailResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", methodName)
            val builder = HttpRequestBuilder()
            builder.method = HttpMethod.Post
            builder.url(endpoint)
            builder.contentType(ContentType.Application.Json)
            builder.header("Idempotency-Key", idempotencyKey)
            builder.setBody(request)
            val response: HttpResponse = seldaroClient.post(builder)
            val status = response.status.value
            // A failed or capped body read is returned as is, before the status is looked at, so
            // an unreadable error body reports the read failure rather than the HTTP status.
            val bodyResult = readCappedResponseBody(response, tag, methodName)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // Non-2xx is checked before blankness, so an error status with an empty body still
                // maps through apiErrorForErrorBody.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$methodName: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$methodName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = decoder.decodeFromString(ProgramDetailResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$methodName: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Rethrown so coroutine cancellation propagates instead of becoming a
                        // decode failure.
                        throw e
                    } catch (e: Exception) {
                        // A 2xx that fails to decode is reported as a server error with
                        // decode_error, not as a network error.
                        SeldaroLogger.e(tag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the caller is never turned into a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$methodName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Every outcome, success included, passes through failOnErrorEnvelope, which is given the
        // response's status and message.
        return failOnErrorEnvelope(result, "ProgramNetwork", "get", { it.status }, { it.message })
    }
}
