package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.preorder.network.ListPreOrdersRequest
import com.seldaro.core.feature.preorder.network.PreOrderListResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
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
 * Posts pre-order list requests and maps every outcome to a Result carrying an ApiError,
 * rethrowing only cancellation.
 */
class PreOrderNetwork(
    httpClient: HttpClient = seldaroClient,
) : BaseNetwork(httpClient), IPreOrderNetwork {

    companion object {
        /**
         * The Koin-managed instance, resolved from the root scope.
         */
        fun shared(): PreOrderNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    override suspend fun listPreOrdersAsync(request: ListPreOrdersRequest?): Result<PreOrderListResponse> {
        val tag = "PreOrderNetwork"
        val method = "listPreOrders"
        // A fresh idempotency key for this request.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()

        return try {
            val client = seldaroClient
            val apiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/v1/preorders",
                "/list",
            )

            val response = client.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // A null request is sent as an empty body.
                setBody(request)
            }

            val status = response.status.value
            // A failed body read is returned as is, without the HTTP status check below.
            val raw = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }

            // The body is read before this check so the error mapping can use the server's error
            // payload.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }

            // A blank 2xx body gets its own empty_response code instead of failing as a
            // decode_error.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            // This inner try keeps schema failures as Server errors; without it they would fall to
            // the outer Network branches.
            try {
                // A 2xx body that does not match the schema maps to a typed failure.
                val result = decoder.decodeFromString(PreOrderListResponse.serializer(), raw)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        status,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Cooperative cancellation must propagate, not be reported as failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
