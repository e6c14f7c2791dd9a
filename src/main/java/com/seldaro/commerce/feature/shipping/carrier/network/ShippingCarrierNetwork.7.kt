package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.shipping.carrier.network.CarrierListResponse
import com.seldaro.core.feature.shipping.carrier.network.RetrieveCarrierRequest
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Posts carrier lookups to the RETRIEVE_CARRIER endpoint and reports every outcome as a Result
 * instead of throwing.
 */
public class ShippingCarrierNetwork : IShippingCarrierNetwork {
    private val json: Json = AppJson.json

    /**
     * Only cancellation escapes. Every other outcome comes back as a Result, with failures carried
     * as ApiError values.
     */
    public override suspend fun retrieveCarriersAsync(
        request: RetrieveCarrierRequest?
    ): Result<CarrierListResponse> {
        val tag = "ShippingCarrierNetwork"
        // A new key for each call, so two separate calls are never treated as the same request.
        val idempotencyKey: String = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse = seldaroClient.post(
                url("RETRIEVE_CARRIER"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status: Int = response.status.value
            // The body is read before the status check so that error responses can be mapped using
            // their body. A failed read is returned unchanged.
            val bodyResult = response.readCappedResponseBody(tag, "retrieveCarriers")
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body: String = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "retrieveCarriers: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body gets its own error code rather than falling through to a decode
            // error, and it keeps the HTTP status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "retrieveCarriers: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = status,
                    )
                )
            }
            try {
                Result.success(json.decodeFromString(CarrierListResponse.serializer(), body))
                    .also { SeldaroLogger.d(tag, "retrieveCarriers: success") }
            } catch (e: CancellationException) {
                // This must be rethrown here, because the catch for Exception below would
                // otherwise turn cancellation into a decode error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "retrieveCarriers: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = status,
                    )
                )
            }
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, "retrieveCarriers"))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay before the IOException catch, because Ktor's timeout exception
            // is an IOException.
            SeldaroLogger.e(tag, "retrieveCarriers timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "retrieveCarriers I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: CancellationException) {
            // Cooperative structured-concurrency cancellation must keep propagating.
            throw e
        } catch (e: Throwable) {
            // Any remaining non-cancellation throwable is reported as a network error.
            SeldaroLogger.e(tag, "retrieveCarriers failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

    public companion object {
        /** Returns the shared `ShippingCarrierNetwork` instance from Koin. */
        public fun shared(): ShippingCarrierNetwork = SeldaroKoin.get<ShippingCarrierNetwork>()
    }
}
