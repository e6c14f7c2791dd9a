package com.seldaro.core.feature.transaction.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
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
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

// Transaction REST API.
// Endpoint: POST /api/transaction/retrieve
// Each call sends a fresh Idempotency-Key header.
class TransactionNetwork(private val client: HttpClient) : BaseNetwork(), ITransactionNetwork {

    companion object {
        /**
         * Resolves from the global Koin container, so TransactionNetwork must be registered before
         * this is called.
         */
        fun shared(): TransactionNetwork = KoinPlatform.getKoin().get<TransactionNetwork>()
    }

    // --- Verify ---
    // Live transaction-state check by transaction ID.
    override suspend fun verifyTransactionAsync(request: VerifyTransactionRequest): Result<VerifyTransactionResponse> {
        // One key per call, created before the try so the request carries it on every path.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val operationName = "verifyTransaction"
        val tag = "TransactionNetwork"
        val result: Result<RetrieveTransactionResponse> = try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                    mode = "/api/transaction",
                    endPointLabel = "/retrieve",
            )
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            readCappedResponseBody(response, tag, operationName).fold<Result<RetrieveTransactionResponse>, String>(
                    onSuccess = { body ->
                        if (!response.status.isSuccess()) {
                            SeldaroLogger.e(tag, "$operationName: HTTP error ($statusCode)")
                            Result.failure(apiErrorForErrorBody(statusCode, body))
                        } else if (body.isBlank()) {
                            SeldaroLogger.e(tag, "$operationName: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                        } else {
                            try {
                                val decoded = json.decodeFromString<RetrieveTransactionResponse>(body)
                                SeldaroLogger.d(tag, "$operationName: success")
                                Result.success(decoded)
                            } catch (e: CancellationException) {
                                // Rethrown for the same reason as the outer handler; the decode
                                // catch below would otherwise swallow cancellation.
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(tag, "$operationName: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(ApiError.Server(
                                        "decode_error",
                                        "Response could not be decoded: ${e.message}",
                                        statusCode,
                                ))
                            }
                        }
                    },
                    onFailure = { error -> Result.failure(error) },
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine stops instead of receiving a
            // failed Result. It must stay ahead of the broader catches below, which would
            // otherwise absorb it.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operationName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operationName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operationName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operationName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A transport-level success can still fail here, because the decoded envelope's status and
        // message are checked.
        return failOnErrorEnvelope(
                result,
                "TransactionNetwork",
                "verifyTransaction",
                { it.status },
                { it.message },
        ).map { wrapper ->
            // Only the first transaction of the payload is returned; null when there is none.
            VerifyTransactionResponse(
                    status = wrapper.status,
                    message = wrapper.message,
                    payload = wrapper.payload?.firstOrNull(),
            )
        }
    }

}
