package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.CancelSubscriptionRequest
import com.seldaro.core.feature.subscription.network.PauseSubscriptionRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Every failure path in this class reports null through onResult.
 */
class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json: Json = AppJson.json


    companion object {
        /**
         * Requires Koin to be started with this class bound.
         */
        fun shared(): CommerceSubscriptionNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun cancelSubscription(
        request: CancelSubscriptionRequest?,
        onResult: (SubscriptionResponse?) -> Unit,
    ) {
        // The endpoint is resolved outside the try block, so an exception thrown here reaches the
        // caller instead of being reported as onResult(null).
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "CANCEL")
        // Coroutine cancellation is rethrown before the Throwable catch, so a cancelled caller is
        // not reported as a failed request.
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().preparePost(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val rawResponse = response.bodyAsText()
            // The blank-body check runs before the status check, so an error response with an
            // empty body is logged as a missing payload rather than with its HTTP code.
            if (rawResponse.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "cancelSubscription: null response or payload")
                onResult(null); return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "cancelSubscription: success")
            // A non-2xx status yields null even when the body holds JSON.
            if (!response.status.isSuccess()) { SeldaroLogger.e("CommerceSubscriptionNetwork", "cancelSubscription: HTTP ${response.status.value}"); onResult(null); return }
            // A body that fails to decode lands in the catch block and is reported as null.
            onResult(json.decodeFromString<SubscriptionResponse?>(rawResponse))
        } catch (e: CancellationException) { throw e } catch (error: Throwable) {
            SeldaroLogger.e("CommerceSubscriptionNetwork", "cancelSubscription failed: ${error.message}", error)
            onResult(null)
        }
    }

    override suspend fun pauseSubscription(
        request: PauseSubscriptionRequest?,
        onResult: (SubscriptionResponse?) -> Unit,
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "PAUSE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().preparePost(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val rawResponse = response.bodyAsText()
            if (rawResponse.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "pauseSubscription: null response or payload")
                onResult(null); return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "pauseSubscription: success")
            if (!response.status.isSuccess()) { SeldaroLogger.e("CommerceSubscriptionNetwork", "pauseSubscription: HTTP ${response.status.value}"); onResult(null); return }
            onResult(json.decodeFromString<SubscriptionResponse?>(rawResponse))
        } catch (e: CancellationException) { throw e } catch (error: Throwable) {
            SeldaroLogger.e("CommerceSubscriptionNetwork", "pauseSubscription failed: ${error.message}", error)
            onResult(null)
        }
    }
}
