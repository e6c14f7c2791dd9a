package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.cart.network.CartStatusResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.UserBusinessStoreRequest
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import java.io.IOException
import java.util.concurrent.CancellationException

class CartNetwork() : ICartNetwork {
    companion object {
        fun shared(): CartNetwork = SeldaroKoin.get<CartNetwork>()
    }
    private val json: Json = AppJson.json

    override suspend fun clearCartAsync(
        userId: String,
        businessId: String,
        storeId: String,
    ): Result<CartStatusResponse> {
        // One key per call, made before the try, so the value sent identifies this clear request
        // alone; every new call to clearCartAsync sends a different key.
        val key = IdempotencyKey.fresh()
        return try {
            val client = getSeldaroClient()
            val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/","clear")
            val response =
                client.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(
                        UserBusinessStoreRequest(
                            userId = userId,
                            businessId = businessId,
                            storeId = storeId,
                        ),
                    )
                }
            val status = response.status.value
            // The body is read before the status is checked so that error responses can also be
            // turned into an ApiError. A failed capped read returns that failure straight away.
            val raw =
                response.readCappedResponseBody(
                    networkLogTag = "CartNetwork",
                    networkLogOp = "clearCart",
                ).getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                // A 2xx reply with a blank body is a failure, not an empty success, because a
                // CartStatusResponse is always expected.
                if (raw.isBlank()) {
                    SeldaroLogger.e("CartNetwork", "clearCart: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = status,
                        ),
                    )
                }
                try {
                    val out = json.decodeFromString(CartStatusResponse.serializer(), raw)
                    SeldaroLogger.d("CartNetwork", "clearCart: success")
                    Result.success(out)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    SeldaroLogger.e("CartNetwork", "clearCart: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            statusCode = status,
                        ),
                    )
                }
            } else {
                SeldaroLogger.e("CartNetwork", "clearCart: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(statusCode = status, body = raw))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                apiErrorForResponseException(e, networkLogTag = "CartNetwork", networkLogOp = "clearCart"),
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("CartNetwork", "clearCart timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e("CartNetwork", "clearCart I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("CartNetwork", "clearCart failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

}
