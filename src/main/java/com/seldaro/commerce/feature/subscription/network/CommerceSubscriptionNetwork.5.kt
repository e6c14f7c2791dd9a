package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.InvoiceResponse
import com.seldaro.core.feature.subscription.network.ResumeSubscriptionRequest
import com.seldaro.core.feature.subscription.network.RetrieveInvoicesRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Both calls report every outcome through onResult: a decoded body on success, or null for a blank
 * body, a non-2xx status or any thrown error. Only cancellation escapes as an exception.
 */
class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json: Json = AppJson.json

    companion object {
        /** Resolves the instance from Koin's root scope. */
        fun shared(): CommerceSubscriptionNetwork = KoinPlatform.getKoin().get<CommerceSubscriptionNetwork>()
    }

    // ---------------------------------------------------------------------
    // Subscription API
    override suspend fun resumeSubscription(
        request: ResumeSubscriptionRequest?,
        onResult: (SubscriptionResponse?) -> Unit
    ) {
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "RESUME")
            // A new key is generated on every call, so two calls never share one.
            val clientReqId = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val statement = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", clientReqId)
                setBody(request)
            }

            val jsonString = statement.bodyAsText()

            // Checked before the status, so a blank body yields null whatever the status code.
            if (jsonString.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "resumeSubscription: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("CommerceSubscriptionNetwork", "resumeSubscription: success")

            // Check HTTP status
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "resumeSubscription: HTTP ${statement.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer makes a literal JSON null body decode to null instead of
            // throwing. Malformed JSON still throws and is reported as null by the catch.
            val result = json.decodeFromString(SubscriptionResponse.serializer().nullable, jsonString)
            onResult(result)

        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates; the Throwable catch below would
            // otherwise swallow it and report null to onResult.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("CommerceSubscriptionNetwork", "resumeSubscription failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same contract as resumeSubscription: failures, blank bodies and non-2xx statuses give null,
     * and cancellation is rethrown.
     */
    override suspend fun retrieveInvoices(
        request: RetrieveInvoicesRequest?,
        onResult: (InvoiceResponse?) -> Unit
    ) {
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-invoice/", "RETRIEVE")
            val clientReqId = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val statement = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", clientReqId)
                setBody(request)
            }

            val jsonString = statement.bodyAsText()

            if (jsonString.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveInvoices: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("CommerceSubscriptionNetwork", "retrieveInvoices: success")

            // Check HTTP status
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveInvoices: HTTP ${statement.status.value}")
                onResult(null)
                return
            }

            val result = json.decodeFromString(InvoiceResponse.serializer().nullable, jsonString)
            onResult(result)

        } catch (e: CancellationException) {
            // Rethrown for the same reason as in resumeSubscription.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveInvoices failed: ${e.message}", e)
            onResult(null)
        }
    }

}
