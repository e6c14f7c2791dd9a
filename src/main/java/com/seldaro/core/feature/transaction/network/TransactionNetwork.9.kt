package com.seldaro.core.feature.transaction.network

import com.seldaro.core.constant.SeldaroConfig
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Posts payment requests and reports every outcome as a Result. Only coroutine cancellation
 * escapes as an exception.
 */
class TransactionNetwork(private val client: HttpClient) : BaseNetwork(), ITransactionNetwork {

    companion object {
        private const val TAG = "TransactionNetwork"

        fun shared(): TransactionNetwork = KoinPlatform.getKoin().get<TransactionNetwork>()
    }

    override suspend fun processPaymentAsync(request: ProcessPaymentRequest): Result<ProcessPaymentResponse> {
        // Computed once before the request and sent as the Idempotency-Key header.
        val idempotencyKey = idempotencyKeyFor(request)
        val json = decoder
        val result: Result<ProcessPaymentResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/transaction", "/process-payment")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, TAG, "processPayment")
            // A failed body read is returned as-is, before the status is checked, so an unreadable
            // body never reaches error-body mapping.
            val bodyFailure = bodyResult.exceptionOrNull()
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // Status is checked before blankness, so a non-2xx reply with an empty body is
                // reported as an HTTP error, not empty_response.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "processPayment: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "processPayment: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(ProcessPaymentResponse.serializer(), body)
                        SeldaroLogger.d(TAG, "processPayment: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "processPayment: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Must stay ahead of the Throwable catch, or cancellation would become a Network
            // failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "processPayment"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "processPayment timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "processPayment I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "processPayment failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A 2xx reply can still carry an error envelope; turn it into a failure.
        return result.failOnErrorEnvelope(
            tag = TAG,
            operation = "processPayment",
            status = { it.status },
            message = { it.message.takeIf(String::isNotBlank) },
        )
    }

}
