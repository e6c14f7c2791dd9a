package com.seldaro.commerce.feature.inventory.restock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.restock.network.CheckRestockAlertsRequest
import com.seldaro.core.feature.inventory.restock.network.CheckRestockAlertsResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

class RestockAlertNetwork : BaseNetwork(), IRestockAlertNetwork {

    companion object {
        fun shared(): RestockAlertNetwork = KoinPlatform.getKoin().get<RestockAlertNetwork>()
    }

    /** POST /api/inventory/restock/check — checks restock alerts. */
    override suspend fun checkAlertsAsync(request: CheckRestockAlertsRequest): Result<CheckRestockAlertsResponse> {
        // A new key per invocation means each call to this method is a distinct request to the
        // server; only resends of this same request carry the same key.
        val idemKey = IdempotencyKey.fresh()
        val tag = "RestockAlertNetwork"
        val op = "checkAlerts"
        val json = AppJson.json
        return try {
            val responseBody = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "check")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val code = responseBody.status.value
            // The body is read before the status check so error responses can be mapped from their
            // text. A failed read returns its error directly.
            val bodyTxt = responseBody.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!responseBody.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyTxt))
            }
            // A 2xx response with no body is reported as a server error rather than handed to the
            // decoder.
            if (bodyTxt.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                val parsed = json.decodeFromString(CheckRestockAlertsResponse.serializer(), bodyTxt)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
