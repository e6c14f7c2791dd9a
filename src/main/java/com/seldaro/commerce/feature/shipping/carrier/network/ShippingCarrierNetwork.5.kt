package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.network.AddTrackingEventRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.ShipmentTrackingResponse
import com.seldaro.core.handler.SeldaroScope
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Calls the shared carrier backend for tracking.
 *
 * Every call carries a fresh `Idempotency-Key` header, so a repeated client POST is not applied twice.
 *
 * **Everything is callback-based**: each call runs in a coroutine on [scope] and delivers the result
 * (or `null` on failure) via its `onResult` callback.
 */
public class ShippingCarrierNetwork internal constructor() : IShippingCarrierNetwork {

    private val json: Json = AppJson.json

    /**
     * Coroutine scope for the in-flight network jobs. Uses a logging exception handler so uncaught
     * coroutine exceptions surface a diagnostic and don't propagate further up the parent [SupervisorJob].
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ShippingCarrierNetwork"),
    )

    /**
     * The constructor is internal, so outside callers get the instance only through Koin. Koin's
     * get throws if no definition is registered.
     */
    public companion object {
        /** Returns the instance registered in the Koin root scope. */
        public fun shared(): ShippingCarrierNetwork = KoinPlatform.getKoin().get<ShippingCarrierNetwork>()
    }

    /**
     * Retrieves tracking for a shipment. [onResult] receives the response, or null on an HTTP error,
     * an empty body or a transport failure.
     */
    override fun retrieveTracking(
        request: RetrieveTrackingRequest,
        onResult: (ShipmentTrackingResponse?) -> Unit,
    ) {
        // onResult runs on a Dispatchers.Default thread, not the caller's. Apart from
        // cancellation, it is invoked exactly once per call.
        scope.launch {
            try {
                // A new key is made per call, so calling again with the same request sends a
                // different key.
                val key = IdempotencyKey.fresh()
                val res = seldaroClient.post(url("RETRIEVE_TRACKING")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val text = res.bodyAsText()
                if (!res.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "retrieveTracking: HTTP ${res.status.value}")
                    onResult(null)
                    return@launch
                }
                // A blank body gives null instead of a decode error. A JSON null body also decodes
                // to null through the nullable serializer.
                val body = text.takeIf { it.isNotBlank() }
                    ?.let { json.decodeFromString(ShipmentTrackingResponse.serializer().nullable, it) }
                onResult(body)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the job instead of falling into the
                // Throwable branch. A cancelled call never invokes onResult.
                throw e
            } catch (e: Throwable) {
                // Transport and decode failures both land here, so malformed JSON also yields
                // null.
                SeldaroLogger.e("ShippingCarrierNetwork", "retrieveTracking failed", e)
                onResult(null)
            }
        }
    }

    /** Appends a tracking event. [onResult] receives the response, or null on failure. */
    override fun addTrackingEvent(
        request: AddTrackingEventRequest,
        onResult: (ShipmentTrackingResponse?) -> Unit,
    ) {
        // Same flow as retrieveTracking, with its own fresh key and the same cancellation rule.
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val res = seldaroClient.post(url("ADD_TRACKING_EVENT")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val text = res.bodyAsText()
                if (!res.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "addTrackingEvent: HTTP ${res.status.value}")
                    onResult(null)
                    return@launch
                }
                val body = text.takeIf { it.isNotBlank() }
                    ?.let { json.decodeFromString(ShipmentTrackingResponse.serializer().nullable, it) }
                onResult(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e("ShippingCarrierNetwork", "addTrackingEvent failed", e)
                onResult(null)
            }
        }
    }
}
