package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionResponse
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
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

/**
 * Promotion REST calls; each call maps every outcome to a [Result].
 */
public class PromotionNetwork: IPromotionNetwork {

    private val json = AppJson.json

    override suspend fun updatePopupAsync(
        request: UpdatePopupPromotionRequest
    ): Result<UpdatePopupPromotionResponse> {
        val tag = "PromotionNetwork"
        val op = "updatePopup"
        // Created once per call, before the try, so each invocation sends exactly one key.
        val idem = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/promotion/", "UPDATE_POPUP_PROMOTION")

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val httpStatus = response.status.value

            // The body is read before the status check so error bodies can feed
            // apiErrorForErrorBody; a failed read returns from the whole method.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }
            // A blank 2xx body is reported as empty_response rather than left to the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
            }
            // Decoding has its own try so a malformed 2xx body becomes decode_error with the real
            // status, not the outer network_error.
            try {
                val value = json.decodeFromString<UpdatePopupPromotionResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(value)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpStatus,
                    )
                )
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (responseEx: ResponseException) {
            Result.failure(apiErrorForResponseException(responseEx, tag, op))
        } catch (ex: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${ex.message}", ex)
            Result.failure(ApiError.Timeout(message = ex.message ?: "Request timed out", cause = ex))
        } catch (ex: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ex.message}", ex)
            Result.failure(ApiError.Network("network_error", ex.message ?: "Network I/O error", ex))
        } catch (ex: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${ex.message}", ex)
            Result.failure(ApiError.Network("network_error", ex.message ?: "Network request failed", ex))
        }
    }

    public companion object {
        /**
         * Resolved from Koin, so PromotionNetwork must be registered there before this is called.
         */
        public fun shared(): PromotionNetwork =
            KoinPlatform.getKoin().get<PromotionNetwork>()
    }
}
