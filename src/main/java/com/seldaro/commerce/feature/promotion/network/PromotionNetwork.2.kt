package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

internal class PromotionNetwork {

    /**
     * Default Json rejects unknown keys, so a response with extra fields throws while decoding and
     * ends as null.
     */
    val json: Json = Json

    /**
     * onResult gets the decoded body, or null for a blank payload, a non-2xx status, a decode
     * error or any other exception. On cancellation it is not called and the exception is
     * rethrown.
     */
    suspend fun updateBanner(request: UpdatePromoBannerRequest, onResult: ((UpdatePromoBannerResponse?) -> Unit)) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "UPDATE_PROMO_BANNER")

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val payload = response.bodyAsText()
            // Checked before the status, so an error status with an empty body is logged as an
            // empty payload, not by its HTTP code.
            if (payload.isBlank()) {
                SeldaroLogger.e("PromotionNetwork", "updateBanner: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("PromotionNetwork", "updateBanner: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PromotionNetwork", "updateBanner: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // With the nullable serializer, a literal JSON null payload reaches onResult as null,
            // the same as a failure.
            val body = json.decodeFromString(UpdatePromoBannerResponse.serializer().nullable, payload)
            onResult(body)
        } catch (t: Throwable) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a failed
            // update.
            if (t is CancellationException) throw t
            SeldaroLogger.e("PromotionNetwork", "updateBanner failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow and null cases as updateBanner, for popup promotions.
     */
    suspend fun updatePopup(request: UpdatePopupPromotionRequest, onResult: ((UpdatePopupPromotionResponse?) -> Unit)) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "UPDATE_POPUP_PROMOTION")

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val payload = response.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e("PromotionNetwork", "updatePopup: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("PromotionNetwork", "updatePopup: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PromotionNetwork", "updatePopup: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val body = json.decodeFromString(UpdatePopupPromotionResponse.serializer().nullable, payload)
            onResult(body)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("PromotionNetwork", "updatePopup failed: ${t.message}", t)
            onResult(null)
        }
    }
}
