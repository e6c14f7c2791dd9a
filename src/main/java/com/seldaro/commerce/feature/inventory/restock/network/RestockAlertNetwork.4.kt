package com.seldaro.commerce.feature.inventory.restock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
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

import org.koin.mp.KoinPlatform

class RestockAlertNetwork : BaseNetwork(), IRestockAlertNetwork {
    /**
     * Returns every failure as a Result holding an ApiError; only coroutine cancellation is thrown
     * to the caller.
     */
    suspend override fun retrieveAsync(request: RetrieveRestockAlertRequest): Result<RetrieveRestockAlertResponse> {
        val op = "retrieve"
        // One key per call, so every separate call of this method sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = AppJson.json
        return try {
            val response: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so an error response can be mapped from its
            // body. A failed read returns its own error unchanged.
            val text = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val parsed = json.decodeFromString<RetrieveRestockAlertResponse>(text)
                SeldaroLogger.d(TAG, op + ": success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", underlying = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", underlying = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", underlying = t))
        }
    }

    companion object {
        private const val TAG = "RestockAlertNetwork"

        /** Resolves the shared instance from the process-wide Koin instance. */
        fun shared(): RestockAlertNetwork = KoinPlatform.getKoin().get()
    }
}
