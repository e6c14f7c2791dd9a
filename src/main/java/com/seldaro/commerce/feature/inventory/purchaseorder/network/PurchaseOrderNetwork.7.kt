package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderResponse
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

import kotlinx.serialization.decodeFromString

import org.koin.mp.KoinPlatform

class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    companion object {
        private const val TAG = "PurchaseOrderNetwork"

        fun shared(): PurchaseOrderNetwork {
            return KoinPlatform.getKoin().get<PurchaseOrderNetwork>()
        }
    }

    // Sends the update with a fresh idempotency key and maps every outcome to a Result.
    override suspend fun updateAsync(request: UpdatePurchaseOrderRequest): Result<UpdatePurchaseOrderResponse> {
        val operation = "update"
        // Made once per call, so every call of updateAsync sends a new key and is treated as a
        // separate update.
        val idKey = IdempotencyKey.fresh()

        val json = getDecoder()
        return try {
            val response = seldaroClient
                .post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/inventory/purchase-order/", "update")
                    ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // Read before the status check so an error body can be mapped to an ApiError; a failed
            // read returns at once.
            val raw = readCappedResponseBody(response, TAG, operation)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, raw))
            }

            // A blank 2xx body gets its own "empty_response" error rather than falling through to
            // "decode_error".
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode,
                    ),
                )
            }

            try {
                val decoded = json.decodeFromString<UpdatePurchaseOrderResponse>(raw)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
    }
