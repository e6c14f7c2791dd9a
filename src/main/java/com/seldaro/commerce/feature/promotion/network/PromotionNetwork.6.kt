package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerRequest
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerResponse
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
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class PromotionNetwork : IPromotionNetwork {

    companion object {
        private const val TAG = "PromotionNetwork"

        /**
         * Resolved from Koin on each call, so a PromotionNetwork must be registered first.
         */
        fun shared(): PromotionNetwork = KoinPlatform.getKoin().get()
    }

    private val json: Json = AppJson.json

    override suspend fun retrieveBannersAsync(request: RetrievePromoBannerRequest): Result<RetrievePromoBannerResponse> {
        // One key is made per call, before the try, so every attempt inside this call carries the
        // same Idempotency-Key and a new call gets a new one.
        val idem = IdempotencyKey.fresh()
        return try {
            val client = getSeldaroClient()
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/promotion/",
                "RETRIEVE_PROMO_BANNERS"
            )
            val response = client.post(url) {
                method = HttpMethod.Post

                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)

                setBody(request)
            }

            // Body is read with a size cap; a failed read is returned as-is
            val respText = response.readCappedResponseBody(TAG, "retrieveBanners").getOrElse { e ->
                return Result.failure(e)
            }

            // Status is checked before blankness, so a non-2xx with an empty body still goes
            // through apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieveBanners: HTTP error (${response.status.value})")
                return Result.failure(apiErrorForErrorBody(response.status.value, respText))
            }
            // Only a 2xx reaches here; a blank body becomes empty_response instead of a
            // decode_error.
            if (respText.isBlank()) {
                SeldaroLogger.e(TAG, "retrieveBanners: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatusCode = response.status.value
                    )
                )
            }

            return try {
                val decoded = json.decodeFromString<RetrievePromoBannerResponse>(respText)
                SeldaroLogger.d(TAG, "retrieveBanners: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "retrieveBanners: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatusCode = response.status.value
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, "retrieveBanners"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieveBanners timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieveBanners I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "retrieveBanners failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
