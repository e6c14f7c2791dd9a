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
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

/**
 * Live [ITransactionNetwork] over the BFF `/api/transaction` REST contract.
 *
 * Every POST carries an `Idempotency-Key` header, freshly generated per call
 * via [IdempotencyKey].
 */
class TransactionNetwork(private val client: HttpClient) :
    BaseNetwork(), ITransactionNetwork {

    companion object {
        private const val TAG = "TransactionNetwork"
        private const val BASE_ROUTE = "/api/transaction"

        private const val GROUP = "/transaction"

        /**
         * Resolves the registered (Koin) instance.
         */
        fun shared(): TransactionNetwork =
            KoinPlatform.getKoin().get<TransactionNetwork>()
    }

    override suspend fun retrieveTransaction(
        body: RetrieveTransactionRequest?,
    ): Result<RetrieveTransactionResponse?> =
        readTransactions(method = "retrieveTransaction", route = GROUP, body = body)

    /**
     * POSTs [body] to [route] under the transaction endpoint and maps HTTP,
     * decoding and transport failures to typed [ApiError]s.
     */
    private suspend fun readTransactions(
        method: String,
        route: String,
        body: RetrieveTransactionRequest? = null,
    ): Result<RetrieveTransactionResponse> {
        // One key per call, made before the attempt, so every header in this call carries the same
        // value and a later call gets a new one.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val result: Result<RetrieveTransactionResponse> = try {
            // The labelled block lets each early return leave only the attempt, so the catches and
            // the envelope check below still run on that result.
            run attempt@{
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(BASE_ROUTE, route)
                val response = client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body)
                }
                val status = response.status.value
                // The body is read before the status check so that an error status can still be
                // mapped from its body text.
                val bodyText = readCappedResponseBody(response, TAG, method)
                    .getOrElse { return@attempt Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($status)")
                    return@attempt Result.failure(apiErrorForErrorBody(status, bodyText))
                }
                // A 2xx with a blank body counts as a failure instead of being handed to the
                // decoder.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    return@attempt Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                try {
                    val decoded = json.decodeFromString<RetrieveTransactionResponse>(bodyText)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // This must stay the first catch, or the Throwable catch would turn cancellation into
            // a network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
        // A decoded 2xx response still passes through failOnErrorEnvelope with its code and
        // message.
        return result.failOnErrorEnvelope(
            TAG,
            method,
            { it.code },
            { it.message },
        )
    }

}
