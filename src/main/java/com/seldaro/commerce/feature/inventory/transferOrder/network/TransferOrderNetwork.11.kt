package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.CancelTransferOrderRequest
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

/**
 * Ktor implementation of [ITransferOrderNetwork] for `/api/warehouse/transfer-order/…`.
 * The request is sent as JSON; the response is decoded with [decoder] into the SDK core
 * [TransferOrderResponse] model.
 */
class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    companion object {
        fun shared(): TransferOrderNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(TransferOrderNetwork::class, null, null)
    }

    // ── Lifecycle ──

    override suspend fun cancelAsync(request: CancelTransferOrderRequest): Result<TransferOrderResponse> {
        // A new key is generated on every call, so two separate calls to cancelAsync never send
        // the same Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "TransferOrderNetwork"
        val operation = "cancel"
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "cancel")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed read is returned as is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body becomes an "empty_response" server error carrying the status,
            // rather than a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                val decoded = json.decodeFromString<TransferOrderResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
