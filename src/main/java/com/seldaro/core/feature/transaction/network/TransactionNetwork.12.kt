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

class TransactionNetwork(private val client: HttpClient): BaseNetwork(), ITransactionNetwork
{
    companion object {

        fun shared(): TransactionNetwork {
            return KoinPlatform.getKoin().get<TransactionNetwork>()
        }
    }

    private fun verifyTransactionAsyncStatus(it: RetrieveTransactionResponse): String = it.status
    private fun verifyTransactionAsyncMessage(it: RetrieveTransactionResponse): String? =
        if (it.message.isNullOrBlank()) null else it.message

    override suspend fun exportTransactionsAsync(request: ExportTransactionsRequest?): Result<ExportTransactionsResponse> {
        // Generated once per call, before the try, so the header carries one value for this post.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "TransactionNetwork"
        val operation = "exportTransactions"

        val result: Result<ExportTransactionsResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/transaction", "/export")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            // A failed body read wins over the status code, so an error response whose body can't
            // be read returns the read error.
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // Status is checked before blankness, so an empty non-2xx body still goes through
                // apiErrorForErrorBody.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    // A 2xx body that cannot be decoded is reported as a server error
                    try {
                        val decoded = json.decodeFromString(ExportTransactionsResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }

        // Applied even to a decoded success, so a 2xx response can still become a failure. A blank
        // message is passed on as null.
        return failOnErrorEnvelope(
            result,
            "TransactionNetwork",
            "exportTransactions",
            { it.status },
            { if (it.message.isNullOrBlank()) null else it.message }
        )
    }
}
