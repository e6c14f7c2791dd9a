package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.shipping.carrier.network.CarrierResponse
import com.seldaro.core.feature.shipping.carrier.network.CreateCarrierRequest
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
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

class ShippingCarrierNetwork internal constructor() : IShippingCarrierNetwork {
    /** Shared instance resolved from the SDK DI container. */
    companion object {
        fun shared(): ShippingCarrierNetwork =
            SeldaroKoin.getKoin().get<ShippingCarrierNetwork>()
    }

    private val json = AppJson.json
    /**
     * Makes one attempt. Every failure comes back as Result.failure with an ApiError; only
     * cancellation is thrown.
     */
    override suspend fun createCarrierAsync(request: CreateCarrierRequest): Result<CarrierResponse> {
        // Sent as the Idempotency-Key header of this request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ShippingCarrierNetwork"
        val operation = "createCarrier"
        return try {
            val response = seldaroClient.preparePost(url("CREATE_CARRIER")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed read is returned unchanged.
            val body = response.readCappedResponseBody(tag, operation).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(
                    apiErrorForErrorBody(status, body),
                )
            }
            // A 2xx with a blank body is a failure, not something to decode.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            val decoded = try {
                json.decodeFromString(CarrierResponse.serializer(), body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
            SeldaroLogger.d(tag, "$operation: success")
            Result.success(decoded)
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
