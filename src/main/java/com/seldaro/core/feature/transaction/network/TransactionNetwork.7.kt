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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class TransactionNetwork(
    // access the rest client to handle api service
    private val client: HttpClient,
) : BaseNetwork(), ITransactionNetwork {

    companion object {

        /**
         * Resolves the shared instance from Koin.
         */
        fun shared(): TransactionNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Delete a transaction on the server.
     */
    override suspend fun deleteAsync(request: DeleteTransactionRequest): Result<DeleteTransactionResponse> {
        // One key is created per call, so every attempt inside this call sends the same
        // Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = getDecoder()
        val tag = "TransactionNetwork"
        val op = "delete"
        val outcome: Result<DeleteTransactionResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/transaction", "/delete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status is checked, so error responses still have their
            // body for mapping. A read failure skips decoding entirely.
            val bodyResult = readCappedResponseBody(response, tag, op)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                // The body could not be read (e.g. it exceeded the size cap)
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (response.status.isSuccess()) {
                    // A 2xx response with a blank body is reported as a failure, not as a success.
                    if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString<DeleteTransactionResponse>(body)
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
                } else {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    // A non-2xx body is handed to apiErrorForErrorBody to build the ApiError.
                    Result.failure(apiErrorForErrorBody(status, body))
                }
            }
        } catch (e: CancellationException) {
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
        // This also runs on decoded successes, so a 2xx envelope can still become a failure. A
        // blank message is passed as null.
        return outcome.failOnErrorEnvelope(
            "TransactionNetwork",
            "delete",
            { it.status },
            { raw -> raw.message.takeIf { it.isNotBlank() } },
        )
    }
}
