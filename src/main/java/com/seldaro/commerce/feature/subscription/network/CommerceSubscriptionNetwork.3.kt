package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.RetrieveSubscriptionsRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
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

class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {
    private val json: Json = AppJson.json

    companion object {
        /**
         * Resolved from Koin on each call, so the class must be registered there before first use.
         */
        fun shared(): CommerceSubscriptionNetwork = KoinPlatform.getKoin().get()
    }

    // Posts the request to the subscription endpoint and reports the decoded response,
    // or null when the call fails or the payload is empty.
    override suspend fun retrieveSubscriptions(
        request: RetrieveSubscriptionsRequest,
        onResult: (SubscriptionResponse?) -> Unit,
    ) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/subscription/", "RETRIEVE"
        )
        // Cancellation is rethrown so the coroutine still stops; any other failure, including a
        // decode error, is logged and reported as null.
        try {
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val raw = response.bodyAsText()
            // Checked before the status, so an error response with a blank body is logged as an
            // empty payload, not by its HTTP code.
            if (raw.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveSubscriptions: null response or payload")
                onResult(null); return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "retrieveSubscriptions: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveSubscriptions: HTTP ${response.status.value}")
                onResult(null); return
            }
            // Reached only with a non-blank body and a 2xx status.
            onResult(json.decodeFromString(raw))
        } catch (e: CancellationException) { throw e }
        catch (e: Throwable) {
            SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveSubscriptions failed: ${e.message}", e)
            onResult(null)
        }
    }

}
