package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.promotion.network.DeletePromoBannerRequest
import com.seldaro.core.feature.promotion.network.DeletePromoBannerResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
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

public class PromotionNetwork : IPromotionNetwork {
    public val json: Json = AppJson.json

    /**
     * POSTs a [DeletePromoBannerRequest] to the `DELETE_PROMO_BANNER` endpoint under `/api/promotion/`.
     */
    override suspend fun deleteBannerAsync(
        request: DeletePromoBannerRequest,
    ): Result<DeletePromoBannerResponse> {
        // Shared label for log lines and the error-mapping helpers.
        val operation = "deleteBanner"
        return try {
            // Fresh idempotency key for every call.
            val idempotencyKey = IdempotencyKey.fresh()
            val http = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/promotion/",
                "DELETE_PROMO_BANNER",
            )

            val response = http.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // The capped read runs before the status check, so error bodies are size-limited too;
            // a read failure is returned unchanged and skips the HTTP and decode mapping.
            val body = response.readCappedResponseBody(tag = TAG, operation = operation)
                .getOrElse { return Result.failure(it) }

            // Non-2xx is checked before the blank test, so an empty error body still maps through
            // its status instead of becoming "empty_response".
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body gets its own error code rather than surfacing as a decode failure.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = status,
                    ),
                )
            }

            try {
                val result = json.decodeFromString(DeletePromoBannerResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e // cooperative cancellation must propagate (structured concurrency)
        } catch (e: io.ktor.client.plugins.ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            // Any other failure (serialization, invalid URL, client engine error, ...) is mapped
            // onto `ApiError.Network`; `CancellationException` is rethrown by the arm above.
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

    public companion object {
        // Logger component tag.
        private const val TAG = "PromotionNetwork"

        /**
         * Each call resolves from the global Koin container and throws if no PromotionNetwork
         * definition is registered.
         */
        public fun shared(): PromotionNetwork = KoinPlatform.getKoin().get()
    }
}
