package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

class ProductNetwork : IProductNetwork {
    override suspend fun retrieveAsync(request: RetrieveProductRequest): Result<RetrieveProductResponse?> {
        // One key per call, so a second call for the same request sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(ENDPOINT_PATH, "RETRIEVE_PRODUCT")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { response ->
                val status = response.status.value
                // The body is read before the status check so error responses can still be parsed
                // into an ApiError.
                readCappedResponseBody(response, TAG, "retrieve").fold(
                    onFailure = { return Result.failure(it) },
                    onSuccess = { bodyText ->
                        if (!response.status.isSuccess()) {
                            SeldaroLogger.e(TAG, "retrieve: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, bodyText))
                        } else {
                            // A 2xx with a blank body is a failure with code empty_response, never
                            // a null success.
                            if (bodyText.isBlank()) {
                                SeldaroLogger.e(TAG, "retrieve: blank response body")
                                Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = status))
                            } else {
                                try {
                                    val decoded = json.decodeFromString(RetrieveProductResponse.serializer(), bodyText)
                                    SeldaroLogger.d(TAG, "retrieve: success")
                                    Result.success(decoded)
                                } catch (e: Exception) {
                                    // Exception also catches coroutine cancellation, so it is
                                    // rethrown here rather than reported as a decode_error.
                                    if (e is CancellationException) throw e
                                    SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                                    Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatus = status))
                                }
                            }
                        }
                    }
                )
            }
        } catch (e: CancellationException) {
            // Must stay ahead of the Throwable catch, or cancelling the caller would surface as a
            // network_error.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", underlying = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", underlying = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", underlying = e))
        }
    }

    companion object {
        private const val TAG = "ProductNetwork"
        private const val ENDPOINT_PATH = "/api/inventory/product/"
        fun shared(): ProductNetwork = SeldaroKoin.get()
    }

    val json = AppJson.json
}
