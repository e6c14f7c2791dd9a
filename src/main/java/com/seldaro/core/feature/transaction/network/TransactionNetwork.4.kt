package com.seldaro.core.feature.transaction.network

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
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class TransactionNetwork(
    private val client: HttpClient,
) : BaseNetwork(), ITransactionNetwork {

    companion object {
        /** Shared transaction network from the Koin root scope. */
        fun shared(): TransactionNetwork =
            SeldaroKoin.koin.scopeRegistry.rootScope.get<TransactionNetwork>()

        /** Maps a [RetrieveTransactionResponse] to its status string. */
        internal fun readTransactionsStatus(response: RetrieveTransactionResponse): String =
            response.status

        /** Maps a [RetrieveTransactionResponse] to its message, or null when blank. */
        internal fun readTransactionsMessage(response: RetrieveTransactionResponse): String? =
            response.message.takeIf { it.isNotBlank() }

    }

    /**
     * Creates a transaction and returns the server's envelope response.
     *
     * Issues a single attempt, sending a freshly generated `Idempotency-Key` header.
     *
     * @param request body containing the transaction to create.
     * @return the create response; `Result.failure` on any transport/server error.
     */
    override suspend fun createAsync(request: CreateTransactionRequest): Result<CreateTransactionResponse> {
        // The key is generated once per call, so every invocation is a separate create on the
        // server. A caller that retries by calling again sends a new key, not the same one.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val networkName = "TransactionNetwork"
        val operation = "create"

        val result: Result<CreateTransactionResponse> = run create@{
            try {
                val path = SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/transaction",
                    "/create"
                )

                val response: HttpResponse = client.post(path) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

                val statusCode = response.status.value
                // The body is read before the status check so that error bodies can also be mapped
                // into an ApiError. A failed read returns early, before the status is looked at.
                val bodyResult = readCappedResponseBody(response, networkName, operation)
                bodyResult.exceptionOrNull()?.let { return@create Result.failure(it) }
                val body = bodyResult.getOrThrow()

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(networkName, "$operation: HTTP error ($statusCode)")
                    return@create Result.failure(apiErrorForErrorBody(statusCode, body))
                }
                // A 2xx with a blank body is reported as "empty_response" rather than being sent
                // to the decoder as a decode error.
                if (body.isBlank()) {
                    SeldaroLogger.e(networkName, "$operation: blank response body")
                    return@create Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            statusCode
                        )
                    )
                }

                try {
                    val decoded = json.decodeFromString(CreateTransactionResponse.serializer(), body)
                    SeldaroLogger.d(networkName, "$operation: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(
                        networkName,
                        "$operation: 2xx body failed to decode: ${e.message}",
                        e
                    )
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            statusCode
                        )
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, networkName, operation))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(networkName, "$operation timed out: ${e.message}", e)
                Result.failure(
                    ApiError.Timeout(
                        message = e.message ?: "Request timed out",
                        cause = e
                    )
                )
            } catch (e: IOException) {
                SeldaroLogger.e(networkName, "$operation I/O error: ${e.message}", e)
                Result.failure(
                    ApiError.Network("network_error", e.message ?: "Network I/O error", e)
                )
            } catch (e: Throwable) {
                SeldaroLogger.e(networkName, "$operation failed: ${e.message}", e)
                Result.failure(
                    ApiError.Network("network_error", e.message ?: "Network request failed", e)
                )
            }
        }

        // A failure Result is also returned for a decoded body whose envelope reports an error.
        // Blank messages are passed as null, the same as readTransactionsMessage does.
        return result.failOnErrorEnvelope(
            "TransactionNetwork",
            "create",
            { it.status },
            { it.message.takeIf { message -> message.isNotBlank() } }
        )
    }

}
