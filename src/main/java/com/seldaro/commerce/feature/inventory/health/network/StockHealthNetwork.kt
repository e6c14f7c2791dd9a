/*
 * Fetches the stock health report for a business, optionally narrowed to one store, with an HTTP
 * GET, and decodes the JSON body into RetrieveStockHealthResponse. Both entry points build the
 * same URL and query parameters. retrieve reports through a callback and passes null on any
 * failure, while retrieveAsync returns a Result whose failures carry a typed ApiError. Both
 * rethrow coroutine cancellation so that cancelling the caller's scope is not turned into a failed
 * result.
 */
package com.seldaro.commerce.feature.inventory.health.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthRequest
import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/** Stock Health report network — Ktor + kotlinx.serialization. */
class StockHealthNetwork : BaseNetwork(), IStockHealthNetwork {

    /**
     * Parser that retrieveAsync uses for the success body.
     */
    val json: Json = AppJson.json

    /**
     * onResult receives the decoded report, or null for a blank body, a non-2xx status, or any
     * thrown error other than cancellation.
     */
    override suspend fun retrieve(request: RetrieveStockHealthRequest, onResult: (RetrieveStockHealthResponse?) -> Unit) {
        val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/health/", "report")
        try {
            val response = seldaroClient.get(url) {
                parameter("businessId", request.businessId)
                // A blank storeId sends no storeId parameter, so storeId "" or " " produces a
                // request carrying only businessId.
                if (request.storeId.isNotBlank()) parameter("storeId", request.storeId)
            }
            val jsonString = response.bodyAsText()
            // The body is checked before the status, so a non-2xx response with a blank body is
            // logged as an empty payload and not with its HTTP code.
            if (jsonString.isBlank()) {
                SeldaroLogger.e("StockHealthNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("StockHealthNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StockHealthNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // With the nullable serializer, a body that is the literal JSON null decodes to null
            // and is passed on without throwing.
            onResult(decoder.decodeFromString(RetrieveStockHealthResponse.serializer().nullable, jsonString))
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine still cancels, and onResult is not called
            // with null.
            if (e is CancellationException) throw e
            SeldaroLogger.e("StockHealthNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Typed async retrieve — the structured-error variant of [retrieve]. Issues a GET to the
     * stock health report endpoint with `businessId` (and `storeId` when not blank) and returns
     * a [Result]: Success on 2xx with a decodable body; Failure with a typed [ApiError] otherwise.
     */
    suspend fun retrieveAsync(request: RetrieveStockHealthRequest): Result<RetrieveStockHealthResponse> {
        val tag = "StockHealthNetwork"
        val op = "retrieve"
        try {
            val response = seldaroClient.get(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/health/", "report")) {
                parameter("businessId", request.businessId)
                if (request.storeId.isNotBlank()) parameter("storeId", request.storeId)
            }
            val status = response.status.value
            // The body is read through the capped helper, and any read failure it reports is
            // returned as is.
            val body = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            // The status is checked before blankness, so an error status with an empty body still
            // goes through apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error (${status})")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                // This serializer is not nullable, so a body of null throws here and becomes a
                // decode_error failure.
                val dto = json.decodeFromString(RetrieveStockHealthResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(dto)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Client exceptions that carry a response are turned into an ApiError by the shared
            // helper.
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Resolves the instance from the Koin container on each call.
         */
        fun shared(): StockHealthNetwork = SeldaroKoin.get<StockHealthNetwork>()
    }
}
