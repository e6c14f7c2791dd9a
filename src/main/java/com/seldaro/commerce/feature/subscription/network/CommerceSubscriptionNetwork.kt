package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.CreatePlanRequest
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.feature.subscription.network.RetrievePlansRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

// Posts subscription-plan requests to the REST API and hands the decoded
// response, or null on any failure, to the callback.
class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    companion object {
        /**
         * Looks up the instance registered with Koin.
         *
         * @return The registered CommerceSubscriptionNetwork instance
         */
        fun shared(): CommerceSubscriptionNetwork =
            KoinPlatform.getKoin().get()
    }

    private val json: Json = AppJson.json

    override suspend fun createPlan(
        request: CreatePlanRequest?,
        onResult: (PlanResponse?) -> Unit
    ) {
        // Resolved outside the try, so a failure looking up the endpoint reaches the caller as an
        // exception instead of a null callback.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "CREATE")
        try {
            val idem = IdempotencyKey.fresh()
            val resp = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val raw = resp.bodyAsText()
            // Checked before the status, so an error response with an empty body is logged as a
            // missing payload rather than an HTTP error.
            if (raw.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "createPlan: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "createPlan: success")
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "createPlan: HTTP ${resp.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null body decode to null. Malformed JSON
            // throws and ends up as null through the catch below.
            onResult(json.decodeFromString(PlanResponse.serializer().nullable, raw))
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("CommerceSubscriptionNetwork", "createPlan failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun retrievePlans(
        request: RetrievePlansRequest?,
        onResult: (PlanResponse?) -> Unit
    ) {
        // This uses the same path as createPlan. Only the operation name differs.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "RETRIEVE")
        try {
            val idem = IdempotencyKey.fresh()
            val resp = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val raw = resp.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrievePlans: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "retrievePlans: success")
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrievePlans: HTTP ${resp.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString(PlanResponse.serializer().nullable, raw))
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("CommerceSubscriptionNetwork", "retrievePlans failed: ${t.message}", t)
            onResult(null)
        }
    }
}
