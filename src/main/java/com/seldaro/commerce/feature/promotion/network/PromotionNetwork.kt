package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.CreatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.CreatePromoBannerResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * REST client for the promotion endpoints under `/api/promotion/`.
 * Results are delivered through callbacks.
 */
class PromotionNetwork {

    val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Calls onResult with the decoded banner, or with null when the body is blank, the status is
     * not 2xx, the request or decoding fails, or the body is the JSON literal null.
     */
    suspend fun createBanner(request: CreatePromoBannerRequest, onResult: (CreatePromoBannerResponse?) -> Unit) {
        // Resolved outside the try, so a failure here reaches the caller and onResult is not
        // called.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/promotion/",
            "CREATE_PROMO_BANNER"
        )
        try {
            // A new key for every call, so two calls to this method never share a key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            // Checked before the status, so a blank error response is logged as an empty payload
            // rather than by its HTTP code.
            if (payload.isBlank()) {
                SeldaroLogger.e("PromotionNetwork", "createBanner: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PromotionNetwork", "createBanner: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PromotionNetwork", "createBanner: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a JSON null body into a null result instead of an
            // exception.
            onResult(json.decodeFromString(CreatePromoBannerResponse.serializer().nullable, payload))
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Throwable) {
            SeldaroLogger.e("PromotionNetwork", "createBanner failed: ${failure.message}", failure)
            onResult(null)
        }
    }

    /**
     * Same flow as createBanner, for popup promotions.
     */
    suspend fun createPopup(request: CreatePopupPromotionRequest, onResult: (CreatePopupPromotionResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/promotion/",
            "CREATE_POPUP_PROMOTION"
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e("PromotionNetwork", "createPopup: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PromotionNetwork", "createPopup: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PromotionNetwork", "createPopup: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString(CreatePopupPromotionResponse.serializer().nullable, payload))
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Throwable) {
            SeldaroLogger.e("PromotionNetwork", "createPopup failed: ${failure.message}", failure)
            onResult(null)
        }
    }
}
