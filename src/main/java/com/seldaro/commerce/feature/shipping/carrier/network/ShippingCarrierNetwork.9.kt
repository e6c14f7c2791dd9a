package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.shipping.carrier.network.RetrieveTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.ShipmentTrackingResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class ShippingCarrierNetwork : IShippingCarrierNetwork {
    private val json: Json = AppJson.json

    /*
     * Posts the tracking request, reads the reply and maps each failure to
     * an error result.
     */
    override suspend fun retrieveTrackingAsync(
        request: RetrieveTrackingRequest,
    ): Result<ShipmentTrackingResponse> {
        // Each call sends its own key, so a repeat call carries a different one.
        val key = IdempotencyKey.fresh()
        val json = this.json
        val logTag = "ShippingCarrierNetwork"
        val operation = "retrieveTracking"

        return try {
            val client = seldaroClient
            val endpoint = url("RETRIEVE_TRACKING")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error replies can be mapped from
            // their body; a failed read is returned as is.
            val body = readCappedResponseBody(response, logTag, operation)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx reply with a blank body fails as "empty_response" rather than as a decode
            // error.
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString<ShipmentTrackingResponse>(body)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /** The shared instance, resolved from Koin. */
        fun shared(): ShippingCarrierNetwork = KoinPlatform.getKoin().get()
    }
}
