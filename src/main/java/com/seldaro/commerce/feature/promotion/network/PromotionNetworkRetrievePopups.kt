/*
 * Posts a popup promotion request as JSON to the configured promotion endpoint and hands the
 * decoded response, or null, to the callback. Transport, status and decoding errors are logged and
 * reported as null instead of being thrown, and cancellation is rethrown.
 */
package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionResponse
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
 * Retrieves active popup promotions.
 */
internal suspend fun PromotionNetwork.runRetrievePopups(
    request: RetrievePopupPromotionRequest,
    onResult: (RetrievePopupPromotionResponse?) -> Unit
) {
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "RETRIEVE_POPUP_PROMOTIONS")
    // Becomes true only after decoding succeeds, so the catch block can tell a failure from the
    // callback apart from a failed request.
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val httpResponse = seldaroClient.post {
            method = HttpMethod.Post
            url(endPoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val jsonString = httpResponse.bodyAsText()
        // Example: a 500 with an empty body stops here, while a 404 carrying a JSON error body
        // passes and is rejected by the status check below.
        if (jsonString.isBlank()) {
            SeldaroLogger.e("PromotionNetwork", "retrievePopups: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("PromotionNetwork", "retrievePopups: success")
        if (!httpResponse.status.isSuccess()) {
            SeldaroLogger.e("PromotionNetwork", "retrievePopups: HTTP ${httpResponse.status.value}")
            onResult(null)
            return
        }
        // A JSON literal null decodes to null and is delivered as such; malformed JSON throws
        // before delivered is set and ends in onResult(null).
        onResult(json.decodeFromString<RetrievePopupPromotionResponse?>(jsonString).also { delivered = true })
    } catch (e: Throwable) {
        // A callback exception after delivery propagates to the caller instead of calling onResult
        // again.
        if (e is CancellationException || delivered) throw e
        SeldaroLogger.e("PromotionNetwork", "retrievePopups failed: ${e.message}", e)
        onResult(null)
    }
}
