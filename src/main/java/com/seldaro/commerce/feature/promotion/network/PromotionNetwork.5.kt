package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerResponse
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

/**
 * HTTP layer for the promotion feature. It runs on the shared
 * [com.seldaro.core.network.rest.seldaroClient] and owns only the single
 * POST round trip and its error mapping.
 */
internal class PromotionNetwork : IPromotionNetwork {

    companion object {
        /**
         * Resolved from Koin each call; get() throws if no PromotionNetwork definition is
         * registered.
         */
        fun shared(): PromotionNetwork = KoinPlatform.getKoin().get()
    }

    val json: Json = AppJson.json

    /**
     * Apart from cancellation, every failure comes back as Result.failure holding an ApiError;
     * nothing else is thrown.
     */
    override suspend fun updateBannerAsync(
        request: UpdatePromoBannerRequest,
    ): Result<UpdatePromoBannerResponse> {
        // One key for the logical operation, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = "PromotionNetwork"
        val operationName = "updateBanner"

        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "UPDATE_PROMO_BANNER")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A failed body read returns its own failure straight out of the function, so the
            // outer handlers never remap it.
            val rawBody = readCappedResponseBody(response, tag, operationName)
                .getOrElse { return Result.failure(it) }

            // The status is checked only after the body is read so that apiErrorForErrorBody gets
            // the server's error payload.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operationName: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, rawBody))
            }
            // A blank 2xx body gets its own empty_response code instead of surfacing as a
            // decode_error.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$operationName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpCode,
                    ),
                )
            }
            try {
                val decoded = json.decodeFromString<UpdatePromoBannerResponse>(rawBody)
                SeldaroLogger.d(tag, "$operationName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown here because the catch (Exception) below would otherwise turn coroutine
                // cancellation into a decode_error result.
                throw e
            } catch (e: Exception) {
                // 2xx but the body didn't decode into the expected shape.
                SeldaroLogger.e(
                    tag,
                    "$operationName: 2xx body failed to decode: ${e.message}",
                    e,
                )
                // Carries the 2xx status so callers can tell a shape mismatch from an HTTP
                // failure.
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation always propagates.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operationName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operationName timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operationName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operationName failed: ${e.message}", e)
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
