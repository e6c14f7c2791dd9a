package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.BackorderConfigResponse
import com.seldaro.core.feature.preorder.network.CreateBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.FulfillPreOrderRequest
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * Ktor REST client for preorder and backorder operations.
 *
 * POST requests carry a fresh idempotency key header.
 * On cancellation, [CancellationException] is re-thrown so structured concurrency
 * is respected. On any other failure, [onResult] is called with null.
 *
 * Endpoints:
 *   POST /api/v1/preorders/fulfill        — fulfill preorder
 *   POST /api/v1/preorders/config/create  — create backorder config
 */
class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    companion object {
        /**
         * Resolved from Koin on each call; a PreOrderNetwork must be registered there first.
         */
        fun shared(): PreOrderNetwork = KoinPlatform.getKoin().get()
    }

    // ---- Preorder endpoints ----

    override suspend fun fulfillPreOrder(
        request: FulfillPreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit,
    ) {
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/v1/preorders",
                "/fulfill",
            )

            // A new key on every call, so calling this method again is not matched to an earlier
            // attempt's key.
            val idempotencyKey = IdempotencyKey.fresh()

            val response = getSeldaroClient().post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseText = response.bodyAsText()

            // Checked before the status, so a failed response with an empty body is logged as
            // blank rather than by its HTTP code.
            if (responseText.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "fulfillPreOrder: blank response body from $url")
                onResult(null)
                return
            }

            SeldaroLogger.d("PreOrderNetwork", "fulfillPreOrder: response received, ${responseText.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "fulfillPreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a literal JSON null body reach onResult as null;
            // malformed JSON throws into the catch below, which also yields null. If onResult
            // itself throws, that catch calls it a second time with null.
            onResult(
                getDecoder().decodeFromString(
                    PreOrderResponse.serializer().nullable,
                    responseText,
                ),
            )
        } catch (e: CancellationException) {
            // Rethrown so cancelling the calling coroutine propagates; the Throwable catch below
            // would otherwise swallow it and still call onResult(null).
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("PreOrderNetwork", "fulfillPreOrder failed", e)
            onResult(null)
        }
    }

    /**
     * Same flow as fulfillPreOrder: blank body, non-success status and any failure other than
     * cancellation all give onResult(null).
     */
    override suspend fun createBackorderConfig(
        request: CreateBackorderConfigRequest,
        onResult: (BackorderConfigResponse?) -> Unit,
    ) {
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/v1/preorders",
                "/config/create",
            )

            val idempotencyKey = IdempotencyKey.fresh()

            val response = getSeldaroClient().post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseText = response.bodyAsText()

            if (responseText.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "createBackorderConfig: blank response body from $url")
                onResult(null)
                return
            }

            SeldaroLogger.d("PreOrderNetwork", "createBackorderConfig: response received, ${responseText.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "createBackorderConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            onResult(
                getDecoder().decodeFromString(
                    BackorderConfigResponse.serializer().nullable,
                    responseText,
                ),
            )
        } catch (e: CancellationException) {
            // Cancellation must escape for the same reason as in fulfillPreOrder.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("PreOrderNetwork", "createBackorderConfig failed", e)
            onResult(null)
        }
    }

}
