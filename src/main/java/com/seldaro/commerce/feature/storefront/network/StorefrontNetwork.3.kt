package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storefront.model.StoreListItem
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class StorefrontNetwork : IStorefrontNetwork {

    companion object {
        /**
         * Resolves the instance from Koin, which must have it registered before the first call.
         */
        fun shared(): StorefrontNetwork =
            KoinPlatform.getKoin().get<StorefrontNetwork>()
    }

    private val json: Json = AppJson.json

    /**
     * Failures come back as Result.failure; only cancellation is thrown.
     */
    suspend fun listStoresAsync(): Result<List<StoreListItem>> {
        val log = "StorefrontNetwork"
        val operation = "listStores"
        return try {
            val endpoint = url("stores")
            val response = seldaroClient.get { url(endpoint) }
            val statusCode = response.status.value

            // The body is read with a size cap; a failed read is returned as is.
            val body = readCappedResponseBody(response, log, operation).getOrElse { error ->
                return@listStoresAsync Result.failure(error)
            }

            // The status is checked only after the body is read, so error bodies reach
            // apiErrorForErrorBody; a failed read wins over any HTTP status.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(log, "$operation: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, body))
            } else if (body.isBlank()) {
                // A blank 2xx body is a failure, not an empty store list.
                SeldaroLogger.e(log, "$operation: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode,
                    )
                )
            } else {
                try {
                    val page = json.decodeFromString<StorefrontPage<StoreListItem>>(body)
                    SeldaroLogger.d(log, "$operation: success")
                    Result.success(page.payload)
                } catch (ce: CancellationException) {
                    // Rethrown here too, so the decode catch-all never turns cancellation into a
                    // decode_error.
                    throw ce
                } catch (decodeErr: Exception) {
                    SeldaroLogger.e(log, "$operation: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${decodeErr.message}",
                            statusCode = statusCode,
                        )
                    )
                }
            }
        } catch (ce: CancellationException) {
            // Cancellation must be rethrown before the Throwable catch below, or a cancelled call
            // would come back as a network failure.
            throw ce
        } catch (re: ResponseException) {
            Result.failure(apiErrorForResponseException(
                re,
                log,
                operation
            ))
        } catch (to: HttpRequestTimeoutException) {
            // Kept ahead of the IOException catch: Ktor's timeout exception is an IOException and
            // would otherwise be reported as network_error.
            SeldaroLogger.e(log, "$operation timed out: ${to.message}", to)
            Result.failure(
                ApiError.Timeout(
                    message = to.message ?: "Request timed out",
                    cause = to,
                )
            )
        } catch (io: IOException) {
            SeldaroLogger.e(log, "$operation I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                )
            )
        } catch (t: Throwable) {
            // Any other throwable, Errors included, becomes a network_error.
            SeldaroLogger.e(log, "$operation failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                )
            )
        }
    }

}
