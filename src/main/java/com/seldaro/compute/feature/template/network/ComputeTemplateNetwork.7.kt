package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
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

import org.koin.mp.KoinPlatform

internal class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    /**
     * Retrieves a compute template.
     *
     * Injects a fresh Idempotency-Key per call. Returns
     * [Result.success] on a decodable 2xx response, [Result.failure] otherwise.
     */
    override suspend fun retrieveTemplateAsync(
        request: RetrieveComputeTemplateRequest,
    ): Result<RetrieveComputeTemplateResponse> {
        val tag = "ComputeTemplateNetwork"
        val op = "retrieveTemplate"
        return try {
            // The key is generated once per call, so a retry made by calling this method again
            // sends a different Idempotency-Key.
            val idempotencyKey = IdempotencyKey.fresh()
            val decoder = this.decoder
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute", "/templates/retrieve",
            )
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // The body is read before the status check so that error responses also reach
            // apiErrorForErrorBody. A failed read returns before the status is examined.
            val bodyResult = readCappedResponseBody(response, tag, op)
            bodyResult
                .onFailure { return Result.failure(it) }
            val bodyString = bodyResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(
                    httpStatusCode = statusCode,
                    bodyString = bodyString,
                ))
            }

            // A blank 2xx body gets its own empty_response error instead of falling through to a
            // decode_error.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatusCode = statusCode,
                    )
                )
            }

            try {
                val response =
                    decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer(), bodyString)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(response)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // A 2xx with a malformed body is reported as a server error.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatusCode = statusCode,
                    )
                )
            }
        } catch (cancelled: CancellationException) {
            // Preserve structured concurrency — cancellation must propagate.
            throw cancelled
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (timeout: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is an IOException, so this branch has to stay
            // above the IOException one. Otherwise timeouts would be reported as network_error.
            SeldaroLogger.e(tag, "$op timed out: ${timeout.message}", timeout)
            Result.failure(
                ApiError.Timeout(
                    message = timeout.message ?: "Request timed out",
                    cause = timeout,
                )
            )
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                )
            )
        } catch (other: Throwable) {
            // Any remaining Throwable, including Errors, is also reported as network_error rather
            // than propagated.
            SeldaroLogger.e(tag, "$op failed: ${other.message}", other)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = other.message ?: "Network request failed",
                    cause = other,
                )
            )
        }
    }

    companion object {
        /** The shared instance from Koin. */
        fun shared(): ComputeTemplateNetwork = KoinPlatform.getKoin().get()
    }
}
