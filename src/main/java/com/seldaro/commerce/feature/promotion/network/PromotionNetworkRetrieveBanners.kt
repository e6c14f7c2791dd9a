/*
 * Sends a promo banner request as JSON over POST to the configured promotion endpoint and passes
 * the decoded response, or null, to the callback. Network, HTTP-status and parsing failures are
 * logged and turned into a null result rather than thrown, while coroutine cancellation still
 * propagates.
 */
package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerRequest
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerResponse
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

import kotlinx.serialization.decodeFromString

/**
 * Retrieves active promo banners.
 */
internal suspend fun PromotionNetwork.runRetrieveBanners(
    request: RetrievePromoBannerRequest,
    onResult: (RetrievePromoBannerResponse?) -> Unit
) {
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "RETRIEVE_PROMO_BANNERS")
    // Set inside the decode's also block, so only after parsing succeeds and just before onResult
    // runs; an exception thrown by the callback itself is then rethrown rather than causing a
    // second, null callback.
    var delivered = false

    try {
        // A fresh key per call marks each invocation as a separate request.
        val idempotencyKey = IdempotencyKey.fresh()
        val httpResponse = seldaroClient.post {
            method = HttpMethod.Post
            url(endPoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val jsonString = httpResponse.bodyAsText()
        // The body is tested before the status, so an empty error response is logged as a missing
        // payload rather than by its HTTP code.
        if (jsonString.isBlank()) {
            SeldaroLogger.e("PromotionNetwork", "retrieveBanners: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("PromotionNetwork", "retrieveBanners: success")
        if (!httpResponse.status.isSuccess()) {
            SeldaroLogger.e("PromotionNetwork", "retrieveBanners: HTTP ${httpResponse.status.value}")
            onResult(null)
            return
        }
        onResult(json.decodeFromString<RetrievePromoBannerResponse?>(jsonString).also { delivered = true })
    } catch (e: Throwable) {
        // Rethrowing cancellation lets the coroutine stop normally.
        if (e is CancellationException || delivered) throw e
        SeldaroLogger.e("PromotionNetwork", "retrieveBanners failed: ${e.message}", e)
        onResult(null)
    }
}
