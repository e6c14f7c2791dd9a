package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.ShipTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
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

import org.koin.mp.KoinPlatform

class TransferOrderNetwork: BaseNetwork(), ITransferOrderNetwork {

    companion object {
        fun shared() : TransferOrderNetwork =
            KoinPlatform.getKoin().get<TransferOrderNetwork>()

        private const val TAG = "TransferOrderNetwork"
    }

    override suspend fun shipAsync(request: ShipTransferOrderRequest): Result<TransferOrderResponse> {
        // A new key is generated on every call, so calling shipAsync again sends a different
        // Idempotency-Key. Only the single POST inside this call carries this key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = getDecoder()

        try {
            val response =
                seldaroClient.post(
                    SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/warehouse/transfer-order/",
                        "ship",
                    )
                ) {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                    header("Idempotency-Key", idempotencyKey)
                }

            // Non-2xx responses the client returns are mapped here. If the client throws
            // ResponseException instead, the outer catch maps it.
            if (!response.status.isSuccess()) {
                // If the capped read itself fails, that failure is returned in place of an API
                // error built from the body.
                val errorPayload = response.readCappedResponseBody(TAG, "ship")
                    .getOrElse { return Result.failure(it) }
                SeldaroLogger.e(TAG, "ship: HTTP error (${response.status.value})")
                val apiError = apiErrorForErrorBody(response.status.value, errorPayload)
                return Result.failure(apiError)
            }

            val bodyText = response.readCappedResponseBody(TAG, "ship")
                .getOrElse { return Result.failure(it) }

            // A blank 2xx body counts as a server failure, keeping the 2xx status for callers.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "ship: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = response.status.value,
                    )
                )
            }

            return try {
                val decoded = json.decodeFromString(
                    TransferOrderResponse.serializer(),
                    bodyText
                )
                SeldaroLogger.d(TAG, "ship: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A decode failure on a 2xx reply is reported as a server error, not a network
                // error.
                SeldaroLogger.e(TAG, "ship: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = response.status.value,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, "ship"))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay before the IOException one: in Ktor,
            // HttpRequestTimeoutException is an IOException, so swapping them would report
            // timeouts as network_error.
            SeldaroLogger.e(TAG, "ship timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "ship I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            // Anything not matched above is reported as network_error.
            SeldaroLogger.e(TAG, "ship failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

}
