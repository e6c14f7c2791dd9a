/*
 * Posts a delete-popup request as JSON to the configured promotion endpoint and reports the
 * outcome through a callback. On every normal return the callback runs once: with the decoded
 * reply on success, or with null when the body is blank, the status is not a success, or the call
 * or decoding throws.
 */
package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionResponse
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

suspend fun PromotionNetwork.runDeletePopup(
    request: DeletePopupPromotionRequest,
    onResult: (DeletePopupPromotionResponse?) -> Unit
) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "DELETE_POPUP_PROMOTION")
    // Set only after both guards pass; a body that is the JSON literal null decodes to null here.
    var decoded: DeletePopupPromotionResponse? = null
    try {
        val response = seldaroClient.post(endpoint) {
            contentType(io.ktor.http.ContentType.Application.Json)
            // Each invocation sends its own freshly generated key.
            header("Idempotency-Key", IdempotencyKey.fresh())
            setBody(request)
        }
        val text = response.bodyAsText()
        // A blank body returns here whatever the status, so a blank 500 reply never reaches the
        // HTTP log below.
        if (text.isBlank()) {
            SeldaroLogger.e("PromotionNetwork", "deletePopup: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("PromotionNetwork", "deletePopup: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PromotionNetwork", "deletePopup: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        decoded = json.decodeFromString(DeletePopupPromotionResponse.serializer().nullable, text)
    } catch (e: Throwable) {
        // Cancellation is let through so the callback is not invoked for an abandoned coroutine.
        if (e is CancellationException) throw e
        SeldaroLogger.e("PromotionNetwork", "deletePopup failed: ${e.message}", e)
        onResult(null)
        return
    }
    // This call sits outside the try, so an exception from the callback here is not caught and
    // logged as a delete failure.
    onResult(decoded)
}
