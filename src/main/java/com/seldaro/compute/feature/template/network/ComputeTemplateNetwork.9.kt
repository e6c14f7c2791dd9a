package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.SubmitFromTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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

class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    /**
     * Never throws except on coroutine cancellation; every other failure comes back as
     * Result.failure.
     */
    override suspend fun submitFromTemplateAsync(
        request: SubmitFromTemplateRequest,
    ): Result<SubmitFromTemplateResponse> {
        val tag = "ComputeTemplateNetwork"
        val op = "submitFromTemplate"
        // Fresh Idempotency-Key once per logical submit.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val response = seldaroClient.post(
                "${SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/compute",
                    "/templates/submit",
                )}",
            ) {
                contentType(ContentType.Application.Json)
                // The key is created inside this call, so calling the method again sends a
                // different key.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value

            // The body is read before the status check so that error responses can be mapped from
            // their content. A failed read returns its own error directly, skipping the status
            // mapping below.
            val rawBody = response.readCappedResponseBody(tag, op)
                .getOrElse { err -> return Result.failure(err) }

            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, rawBody))
                }
                // A 2xx response with an empty or whitespace-only body is reported as a failure
                // and is not decoded.
                rawBody.isBlank() -> {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpStatus = status,
                        ),
                    )
                }
                else -> {
                    // A 2xx body that fails to decode is reported as a
                    // Server error tagged 'decode_error'.
                    try {
                        val parsed = json.decodeFromString(
                            SubmitFromTemplateResponse.serializer(),
                            rawBody,
                        )
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(parsed)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpStatus = status,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // This must stay first so that the Throwable catch-all cannot swallow coroutine
            // cancellation.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // This is the catch-all: any other failure is labelled "network_error" even when its
            // cause is not I/O.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    companion object {
        /**
         * Returns the shared instance registered in Koin.
         */
        fun shared(): ComputeTemplateNetwork =
            SeldaroKoin.get<ComputeTemplateNetwork>()
    }
}
