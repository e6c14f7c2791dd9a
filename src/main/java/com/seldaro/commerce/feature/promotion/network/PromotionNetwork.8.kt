package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/** Endpoint keys for the promotion REST routes. */
internal object PromotionRoute {
    /** POST /api/promotion/ — create a popup promotion. */
    const val CREATE_POPUP = "CREATE_POPUP_PROMOTION"
}

class PromotionNetwork : IPromotionNetwork {

    companion object {
        /**
         * Requires Koin to be started before this is called.
         */
        fun shared(): PromotionNetwork = KoinPlatform.getKoin().get()
    }

    val json: Json = AppJson.json

    /**
     * POST /api/promotion/ — create a popup promotion and map the outcome
     * (HTTP error, blank body, decode failure, timeout, I/O or other failure)
     * to a [Result].
     */
    override suspend fun createPopupAsync(
        request: CreatePopupPromotionRequest,
    ): Result<CreatePopupPromotionResponse> {

        // One key per call, sent on the single POST, so a new call to this method is never treated
        // as a repeat of an earlier one.
        val key = IdempotencyKey.fresh()
        val json = this.json
        val feature = "PromotionNetwork"
        val method = "createPopup"

        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", PromotionRoute.CREATE_POPUP)
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error bodies can be mapped; a read
            // failure returns early from the whole function.
            val body = readCappedResponseBody(response, feature, method).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(feature, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body is reported as empty_response, not left to fail decoding.
            if (body.isBlank()) {
                SeldaroLogger.e(feature, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // Kept separate so decode failures carry the HTTP status, unlike transport failures.
            try {
                val decoded = json.decodeFromString<CreatePopupPromotionResponse>(body)
                SeldaroLogger.d(feature, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(feature, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being turned into a failed
            // Result by the broad catches below.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, feature, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(feature, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(feature, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(feature, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
