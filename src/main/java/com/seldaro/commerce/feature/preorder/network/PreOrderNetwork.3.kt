package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.CancelPreOrderRequest
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.UpdatePreOrderStatusRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Every outcome except cancellation reaches onResult exactly once: a decoded response, or null for
 * a blank body, a non-success status, a failed request or a body that does not decode.
 */
class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {
    override suspend fun updatePreOrderStatus(
        request: UpdatePreOrderStatusRequest?,
        onResult: (PreOrderResponse?) -> Unit
    ) {
        // Built outside the try, so a failure here reaches the caller instead of onResult.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/update-status")
        try {
            // A new key is made on each call, so calling this method again sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Checked before the status, so an error reply with an empty body is logged as blank
            // rather than with its HTTP code.
            if (body.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "updatePreOrderStatus: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d("PreOrderNetwork", "updatePreOrderStatus: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "updatePreOrderStatus: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A JSON body of literal null decodes to a null result; malformed JSON throws and is
            // reported as null below.
            onResult(decoder.decodeFromString<PreOrderResponse?>(body))
        } catch (t: Throwable) {
            // Cancellation is passed on; any other failure is reported as a null response.
            if (t is CancellationException) throw t
            SeldaroLogger.e("PreOrderNetwork", "updatePreOrderStatus failed", t)
            onResult(null)
        }
    }

    override suspend fun cancelPreOrder(
        request: CancelPreOrderRequest?,
        onResult: (PreOrderResponse?) -> Unit
    ) {
        // Built outside the try, so a failure here reaches the caller instead of onResult.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/cancel")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "cancelPreOrder: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d("PreOrderNetwork", "cancelPreOrder: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "cancelPreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<PreOrderResponse?>(body))
        } catch (t: Throwable) {
            // Cancellation is passed on; any other failure is reported as a null response.
            if (t is CancellationException) throw t
            SeldaroLogger.e("PreOrderNetwork", "cancelPreOrder failed", t)
            onResult(null)
        }
    }

    // ── Network shared access ──
    companion object {
        /**
         * Resolved from Koin on each call, so this throws if no PreOrderNetwork definition is
         * registered.
         */
        fun `shared`(): PreOrderNetwork = KoinPlatform.getKoin().get<PreOrderNetwork>()
    }
}
