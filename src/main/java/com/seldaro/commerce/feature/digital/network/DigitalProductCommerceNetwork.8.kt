package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.digital.network.DigitalDeliveryResponse
import com.seldaro.core.feature.digital.network.RetrieveDigitalDeliveryRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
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
import kotlinx.serialization.json.Json

class DigitalProductCommerceNetwork : IDigitalProductCommerceNetwork {
    companion object {
        /**
         * Returns the shared instance of this service from the SDK DI container.
         *
         * @return The shared [DigitalProductCommerceNetwork] instance.
         */
        fun shared(): DigitalProductCommerceNetwork =
            SeldaroKoin.get<DigitalProductCommerceNetwork>()
    }

    private val json: Json = AppJson.json

    /**
     * Retrieves the delivery payload for a digital product.
     *
     * POSTs [RetrieveDigitalDeliveryRequest] to the delivery endpoint with a fresh idempotency
     * key, decodes [DigitalDeliveryResponse] from the response body, and maps any HTTP or network
     * failure to a typed [com.seldaro.core.error.ApiError].
     *
     * @param request The delivery retrieval request.
     * @return A [Result] wrapping the [DigitalDeliveryResponse] on success, or an error on failure.
     */
    suspend override fun retrieveDeliveryAsync(
        request: RetrieveDigitalDeliveryRequest,
    ): Result<DigitalDeliveryResponse> {
        // The key is created once, before the try, so every path in this call sends and logs
        // against the same value.
        val generatedKey = IdempotencyKey.fresh()
        val logTag = "DigitalProductCommerceNetwork"
        val operationName = "retrieveDelivery"

        return try {
            val client = getSeldaroClient()
            val config = SeldaroConfig.shared()
            val endpoint =
                config.getRestApiEndPointFor(
                    path = "/api/digital",
                    endpoint = "/delivery/retrieve",
                )

            val response =
                client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", generatedKey)
                    setBody(request)
                }

            val statusCode = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body text.
            val bodyResult = response.readCappedResponseBody(logTag, operationName)
            // A failed body read is passed through unchanged
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                return Result.failure(bodyError)
            }
            val responseBody = bodyResult.getOrThrow()

            // A non-2xx status is mapped from the body even when that body is blank.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operationName: HTTP error ($statusCode)")
                return Result.failure(
                    apiErrorForErrorBody(statusCode, responseBody),
                )
            }

            // A blank 2xx body, such as a 204 reply, becomes a Server error with code
            // empty_response instead of a decode error.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operationName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        statusCode = statusCode,
                        message = "Server returned empty response",
                        code = "empty_response",
                    ),
                )
            }

            try {
                val delivery = json.decodeFromString<DigitalDeliveryResponse>(responseBody)
                SeldaroLogger.d(logTag, "$operationName: success")
                return Result.success(delivery)
            } catch (ce: kotlin.coroutines.cancellation.CancellationException) {
                throw ce
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(logTag, "$operationName: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                return Result.failure(
                    ApiError.Server(
                        statusCode = statusCode,
                        message = "Response could not be decoded: ${decodeErr.message}",
                        code = "decode_error",
                    ),
                )
            }
        } catch (ce: kotlin.coroutines.cancellation.CancellationException) {
            throw ce
        } catch (responseException: ResponseException) {
            return Result.failure(
                responseException.apiErrorForResponseException(
                    logTag = logTag,
                    operationName = operationName,
                ),
            )
        } catch (ex: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operationName timed out: ${ex.message}", ex)
            return Result.failure(ApiError.Timeout(message = ex.message ?: "Request timed out", cause = ex))
        } catch (ex: IOException) {
            SeldaroLogger.e(logTag, "$operationName I/O error: ${ex.message}", ex)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = ex.message ?: "Network I/O error",
                    cause = ex,
                ),
            )
        } catch (error: Throwable) {
            SeldaroLogger.e(logTag, "$operationName failed: ${error.message}", error)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = error.message ?: "Network request failed",
                    cause = error,
                ),
            )
        }
    }
}
