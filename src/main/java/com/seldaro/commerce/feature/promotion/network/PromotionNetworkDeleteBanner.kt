/*
 * Sends a delete-banner request as a JSON POST to a configured promotion endpoint and passes the
 * decoded reply to a callback. The callback gets null on a blank body, a non-success status, a
 * decode error or any other thrown error; coroutine cancellation is rethrown without calling it.
 */
package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.promotion.network.DeletePromoBannerRequest
import com.seldaro.core.feature.promotion.network.DeletePromoBannerResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

suspend fun PromotionNetwork.runDeleteBanner(
    request: DeletePromoBannerRequest,
    onResult: (DeletePromoBannerResponse?) -> Unit
) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "DELETE_PROMO_BANNER")
    // Stays null when the body is the JSON literal null, because the serializer is made nullable.
    var result: DeletePromoBannerResponse? = null
    try {
        val response = seldaroClient.post(endpoint) {
            contentType(io.ktor.http.ContentType.Application.Json)
            // A new key is generated on every call to this function.
            header("Idempotency-Key", IdempotencyKey.fresh())
            setBody(request)
        }
        val text = response.bodyAsText()
        // This check comes before the status check, so a blank error reply is logged as a missing
        // payload and not with its HTTP code.
        if (text.isBlank()) {
            SeldaroLogger.e("PromotionNetwork", "deleteBanner: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("PromotionNetwork", "deleteBanner: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PromotionNetwork", "deleteBanner: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        result = json.decodeFromString(DeletePromoBannerResponse.serializer().nullable, text)
    } catch (e: Throwable) {
        // Rethrown so that the coroutine's cancellation carries on up instead of being reported as
        // a failed delete.
        if (e is CancellationException) throw e
        SeldaroLogger.e("PromotionNetwork", "deleteBanner failed: ${e.message}", e)
        onResult(null)
        return
    }
    onResult(result)
}
