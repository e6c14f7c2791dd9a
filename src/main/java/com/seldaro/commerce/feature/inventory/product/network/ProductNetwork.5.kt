package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.product.network.CreateProductRequest
import com.seldaro.core.feature.product.network.CreateProductResponse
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

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class ProductNetwork : IProductNetwork {

    companion object {
        /**
         * Resolves the instance from Koin on every call, so ProductNetwork must be registered
         * there.
         */
        fun shared(): ProductNetwork = KoinPlatform.getKoin().get<ProductNetwork>()
    }

    val json: Json = AppJson.json

    // =========================================================================
    // Create Product  (POST /api/inventory/product/)
    //
    // createAsync → Result<CreateProductResponse>
    // =========================================================================

    suspend fun createAsync(request: CreateProductRequest): Result<CreateProductResponse> {
        // A new key for every createAsync call, so calling it again sends a different key and the
        // server does not treat it as a repeat.
        val idempotencyKey = IdempotencyKey.fresh()
        val productBaseUrl = "/api/inventory/product/"
        
        val json         = json
        val tag          = "ProductNetwork"
        val operation    = "create"
        try {
            val httpClient = seldaroClient
            val endPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor(
                    apiBasePathKey = productBaseUrl,
                    functionPathKey = "CREATE_PRODUCT"
                )
            val response = httpClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // A failed body read is returned unchanged, skipping the status and decode checks
            // below.
            val body = response.readCappedResponseBody(tag, operation).getOrElse {
                return Result.failure(it)
            }

            // Non-2xx that didn't throw ResponseException — defensive guard.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            // Guard against a decode exception on a blank body.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode
                    )
                )
            }

            // Decode failures are caught here, not by the outer catches, so a 2xx response with an
            // unreadable body becomes decode_error carrying the real status code instead of
            // network_error.
            return try {
                val value = json.decodeFromString(CreateProductResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            // Must stay first among these catches; otherwise the Throwable catch would turn
            // cancellation into a failed Result.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(cause = e, code = "network_error", message = e.message ?: "Network I/O error")
            )
        } catch (e: Throwable) {
            // Any other failure, including one thrown while resolving the endpoint, is reported as
            // network_error.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(cause = e, code = "network_error", message = e.message ?: "Network request failed")
            )
        }
    }

}
