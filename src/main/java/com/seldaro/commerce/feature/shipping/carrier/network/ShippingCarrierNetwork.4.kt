package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.network.CreateTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.LabelResponse
import com.seldaro.core.feature.shipping.carrier.network.ShipmentTrackingResponse
import com.seldaro.core.feature.shipping.carrier.network.VoidLabelRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

// Label operations: voiding a label and creating a tracking record, which post
// to the carrier API and report the decoded result through a callback.
public class ShippingCarrierNetwork : IShippingCarrierNetwork {

    // MARK: - Singleton

    public companion object {
        /**
         * Resolves through Koin on every call, so ShippingCarrierNetwork must be registered before
         * first use.
         */
        public fun shared(): ShippingCarrierNetwork = KoinPlatform.getKoin().get<ShippingCarrierNetwork>()
    }

    // MARK: - Properties

    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed request from cancelling the scope and any other requests in
     * flight. The handler logs whatever escapes a launch, such as a CancellationException rethrown
     * below.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ShippingCarrierNetwork")
    )

    /**
     * onResult runs on a Dispatchers.Default thread, not the caller's thread. Failures reach it as
     * null rather than as an exception.
     */
    override fun voidLabel(request: VoidLabelRequest, onResult: (LabelResponse?) -> Unit) {
        scope.launch {
            try {
                // A new key is drawn on every call, so two calls with an identical request carry
                // different keys.
                val key = IdempotencyKey.fresh()
                val client = getSeldaroClient()
                val endpoint = url("VOID_LABEL")
                val resp: HttpResponse = client.post {
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }

                val text = resp.bodyAsText()
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "voidLabel: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }

                // An empty or whitespace body is reported as null rather than passed to the
                // decoder.
                if (text.isBlank()) { onResult(null); return@launch }
                // The nullable serializer turns a literal JSON null body into a null result
                // instead of a decode error.
                onResult(json.decodeFromString(LabelResponse.serializer().nullable, text))
            } catch (e: Throwable) {
                // Rethrow cancellation so the coroutine actually stops. Catching Throwable would
                // otherwise swallow it and report null as if the request had failed.
                if (e is CancellationException) throw e
                SeldaroLogger.e("ShippingCarrierNetwork", "voidLabel failed", e)
                onResult(null)
            }
        }
    }

    override fun createTracking(request: CreateTrackingRequest, onResult: (ShipmentTrackingResponse?) -> Unit) {
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val client = getSeldaroClient()
                val endpoint = url("CREATE_TRACKING")
                val resp: HttpResponse = client.post {
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }

                val text = resp.bodyAsText()
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "createTracking: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }

                if (text.isBlank()) { onResult(null); return@launch }
                onResult(json.decodeFromString(ShipmentTrackingResponse.serializer().nullable, text))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("ShippingCarrierNetwork", "createTracking failed", e)
                onResult(null)
            }
        }
    }

}
