package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.cart.network.RetrieveCartItemsResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.UserBusinessStoreRequest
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

/**
 * Feature-level Cart REST wrapper.
 *
 * Calls return a single [Result] value; cancellation is rethrown to the caller.
 */
class CartNetwork internal constructor() : ICartNetwork {

    val json: Json = AppJson.json

    override suspend fun retrieveCartAsync(
        userId: String,
        businessId: String,
        storeId: String
    ): Result<RetrieveCartItemsResponse> {
        // One key is created per call before the try, so every attempt made inside this call
        // carries the same Idempotency-Key value.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CartNetwork"
        val operation = "retrieveCart"
        try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "retrieve")
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(UserBusinessStoreRequest(userId, businessId, storeId))
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed capped read returns at once.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body is reported as a server error rather than passed to the
            // decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                val decoded = json.decodeFromString(RetrieveCartItemsResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    override suspend fun transferCartItemsAsync(patch: TransferCartItemsRequest): Result<UpdateCartItemResponse> {
        return Networking.postJson<TransferCartItemsRequest, UpdateCartItemResponse>(
            endPointPath = "/api/cart/",
            endPointType = EndPointType.UpdateUsers,
            body = patch,
            operation = "transferCartItems",
            idempotencyKey = idempotencyKeyHeader()
        )
    }

    override suspend fun updateCartItemAsync(patch: CartItem): Result<UpdateCartItemResponse> {
        return Networking.postJson<CartItem, UpdateCartItemResponse>(
            endPointPath = "/api/cart/",
            endPointType = EndPointType.Update,
            body = patch,
            operation = "updateCartItem",
            idempotencyKey = idempotencyKeyHeader()
        )
    }

    override suspend fun updateCartItemsAsync(patch: UpdateCartItemsRequest): Result<UpdateCartItemResponse> {
        return Networking.postJson<UpdateCartItemsRequest, UpdateCartItemResponse>(
            endPointPath = "/api/cart/",
            endPointType = EndPointType.UpdateMany,
            body = patch,
            operation = "updateCartItems",
            idempotencyKey = idempotencyKeyHeader()
        )
    }

    companion object {
        /** Shared instance resolved from the SDK's Koin container. */
        fun shared(): CartNetwork = SeldaroKoin.get()
    }
}
