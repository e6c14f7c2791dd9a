package com.seldaro.core.feature.transaction.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

class TransactionNetwork(
    private val client: HttpClient
) : ITransactionNetwork, BaseNetwork() {

    companion object {
        fun shared(): TransactionNetwork = with(SeldaroKoin) {
            KoinPlatform.getKoin().get()
        }
    }

    override suspend fun processRefundAsync(
        request: ProcessRefundRequest
    ): Result<ProcessRefundResponse> {
        // The key is computed once from the request, before the try, so it is ready for the
        // Idempotency-Key header below.
        val idempotencyKey = idempotencyKeyFor(request)
        val json = decoder
        val tag = "TransactionNetwork"
        val op = "processRefund"
        val raw: Result<ProcessRefundResponse> = try {
            val response: HttpResponse = client.post {
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/transaction", "/process-refund"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // The body is read before the status is checked, so error responses can also be mapped
            // from their body. A failed read wins over any status.
            val bodyResult = response.readCappedResponseBody(tag, op)
            val bodyError = bodyResult.exceptionOrNull()

            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                when {
                    response.status.isSuccess() -> {
                        // A blank 2xx body is reported as "empty_response", not left to fail
                        // decoding as "decode_error".
                        if (body.isBlank()) {
                            SeldaroLogger.e(tag, "$op: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    code = "empty_response",
                                    message = "Server returned empty response",
                                    httpStatusCode = status
                                )
                            )
                        } else {
                            try {
                                val result = json.decodeFromString<ProcessRefundResponse>(body)
                                SeldaroLogger.d(tag, "$op: success")
                                Result.success(result)
                            } catch (e: CancellationException) {
                                // Cancellation must propagate instead of becoming a decode error.
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        code = "decode_error",
                                        message = "Response could not be decoded: ${e.message}",
                                        httpStatusCode = status
                                    )
                                )
                            }
                        }
                    }
                    else -> {
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }

        // Even a decoded 2xx result goes through the error-envelope check. The response's status
        // is passed in, and a blank message is passed as null.
        return raw.failOnErrorEnvelope(
            "TransactionNetwork",
            "processRefund",
            statusOf = { it.status },
            messageOf = { it.message.ifBlank { null } }
        )
    }
}
