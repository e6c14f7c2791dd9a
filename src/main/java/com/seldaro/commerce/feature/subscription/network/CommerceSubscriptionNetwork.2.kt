package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.CreateSubscriptionRequest
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
import com.seldaro.core.feature.subscription.network.UpdatePlanRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Commerce subscription network client. The plan update and subscription
 * creation calls post a request with an idempotency key and decode the
 * JSON reply.
 */
class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    companion object {
        private const val tag = "CommerceSubscriptionNetwork"

        /**
         * Resolves the instance from Koin on every call, so Koin must be started first or this
         * throws.
         */
        fun shared(): CommerceSubscriptionNetwork = KoinPlatform.getKoin().get()
    }

    private val json: Json = AppJson.json

    // ── Plan update ───────────────────────────────────────────────────────

    /**
     * Update an existing subscription plan.
     *
     * @param request Plan update request.
     * @param onResult Callback with [PlanResponse] or `null` on failure.
     */
    override suspend fun updatePlan(request: UpdatePlanRequest?, onResult: (PlanResponse?) -> Unit) {
        // Endpoint lookup sits outside the try, so a failure here propagates to the caller and
        // onResult is never invoked.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "UPDATE")
        try {
            // One key is generated per call and sent as the Idempotency-Key header, so calling
            // updatePlan again sends a new key.
            val idempotencyKey = IdempotencyKey.fresh()
            // Post the request with an idempotency key, then decode the JSON
            // payload. Any network, HTTP, or decode error routes to a null result.
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val payload = response.bodyAsText()
            // Checked before the status, so a failed response with an empty body logs this message
            // instead of the HTTP code.
            if (payload.isBlank()) {
                SeldaroLogger.e(tag, "updatePlan: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(tag, "updatePlan: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "updatePlan: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding as a nullable type means a literal JSON null payload reaches onResult as
            // null.
            onResult(json.decodeFromString<PlanResponse?>(payload))
        } catch (ce: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the Throwable catch below;
            // onResult is not invoked when cancelled.
            throw ce
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "updatePlan failed: ${e.message}", e)
            onResult(null)
        }
    }

    // ── Create subscription ───────────────────────────────────────────────

    /**
     * Create a new subscription for a subscriber.
     *
     * @param request Subscription creation request.
     * @param onResult Callback with [SubscriptionResponse] or `null` on failure.
     */
    override suspend fun createSubscription(
        request: CreateSubscriptionRequest?,
        onResult: (SubscriptionResponse?) -> Unit
    ) {
        // Endpoint lookup sits outside the try, so a failure here propagates to the caller without
        // invoking onResult.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "CREATE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            // Post the request with an idempotency key, then decode the JSON
            // payload. Any network, HTTP, or decode error routes to a null result.
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val payload = response.bodyAsText()
            // Checked before the status, so an error response with an empty body logs this message
            // instead of the HTTP code.
            if (payload.isBlank()) {
                SeldaroLogger.e(tag, "createSubscription: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(tag, "createSubscription: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "createSubscription: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<SubscriptionResponse?>(payload))
        } catch (ce: CancellationException) {
            // Rethrown so cancellation propagates instead of being reported as a null result.
            throw ce
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "createSubscription failed: ${e.message}", e)
            onResult(null)
        }
    }

}
