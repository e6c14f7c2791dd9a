package com.seldaro.commerce.feature.wishlist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.wishlist.network.CreateWishlistRequest
import com.seldaro.core.feature.wishlist.network.WishlistResponse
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

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class WishlistNetwork : IWishlistNetwork {

    private val json = AppJson.json

    /**
     * POST /api/wishlist/
     * Returns the decoded [WishlistResponse].
     */
    override suspend fun createAsync(request: CreateWishlistRequest): Result<WishlistResponse> {
        val tag = "WishlistNetwork"
        val op = "create"
        // A new key is made on every call, so calling createAsync again sends a different
        // Idempotency-Key.
        val idKey   = IdempotencyKey.fresh()

        return try {
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "CREATE")
            val statement = seldaroClient.preparePost(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idKey)
                setBody(request)
            }

            val response = statement.execute()
            val statusCode = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, op)

            // The body is read before the status check so error responses can be mapped from their
            // body; a failed capped read is returned as is, whatever the status.
            bodyResult.onFailure { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            // A 2xx with a blank body is reported as empty_response instead of a decode_error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code       = "empty_response",
                        message    = "Server returned empty response",
                        statusCode = statusCode
                    )
                )
            }

            try {
                val decoded = json.decodeFromString<WishlistResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code       = "decode_error",
                        message    = "Response could not be decoded: ${e.message}",
                        statusCode = statusCode
                    )
                )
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
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    companion object {
        /** Shared instance via Koin DI. */
        fun shared(): WishlistNetwork = KoinPlatform.getKoin().get()
    }
}
