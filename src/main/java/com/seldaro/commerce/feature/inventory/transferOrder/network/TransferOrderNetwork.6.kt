package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.UpdateTransferOrderRequest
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString

import org.koin.mp.KoinPlatform

class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    companion object {
        fun shared(): TransferOrderNetwork = KoinPlatform.getKoin().get()
    }

    // Posts a transfer order update and maps the reply or failure to a Result.
    suspend fun updateAsync(request: UpdateTransferOrderRequest): Result<TransferOrderResponse> {
        // One key per updateAsync call, so calling again is a separate update on the server's
        // side.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        val tag = "TransferOrderNetwork"
        val operation = "update"
        return try {
            val client = seldaroClient
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "update")
            val response: HttpResponse = client.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The capped body is read before the status check so error replies can still be parsed
            // below; a failed read is returned unchanged.
            val body = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with no body is a server error, not a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = decoder.decodeFromString<TransferOrderResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (decodeError: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${decodeError.message}", decodeError)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", status))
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
    }
}
