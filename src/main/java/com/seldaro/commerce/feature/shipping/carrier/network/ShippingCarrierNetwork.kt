package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.shipping.carrier.network.CarrierResponse
import com.seldaro.core.feature.shipping.carrier.network.CreateCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.UpdateCarrierRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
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

// Sends shipping carrier create and update requests to the REST API and reports the
// decoded response, or null on failure, through the callback.
class ShippingCarrierNetwork: IShippingCarrierNetwork {
    companion object {
        private const val TAG = "ShippingCarrierNetwork"

        /**
         * Koin throws if no ShippingCarrierNetwork definition is registered.
         */
        fun shared(): ShippingCarrierNetwork = KoinPlatform.getKoin().get()
    }

    private val json: Json = AppJson.json
    /**
     * With SupervisorJob, one failed request does not cancel the scope for later calls. Callbacks
     * run on a Default dispatcher thread, not the caller's.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    private fun url(action: String): String = SeldaroConfig.shared().getRestApiEndPointFor("/api/shipping/carrier/", action)

    override fun createCarrier(request: CreateCarrierRequest, onResult: (CarrierResponse?) -> Unit) {
        scope.launch {
            try {
                // A new key is drawn for every call, so calling again counts as a separate
                // request, not a repeat of the earlier one.
                val key = IdempotencyKey.fresh()
                val resp: HttpResponse = seldaroClient.post(url("CREATE_CARRIER")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val bodyStr = resp.bodyAsText()
                if (resp.status.isSuccess()) {
                    // A blank success body would make the decode throw, so it is reported as null,
                    // just like a failure.
                    if (bodyStr.isBlank()) { onResult(null); return@launch }
                    // The nullable serializer turns a JSON null body into a null result instead of
                    // an exception.
                    onResult(json.decodeFromString(CarrierResponse.serializer().nullable, bodyStr))
                } else {
                    SeldaroLogger.e(TAG, "createCarrier: HTTP ${resp.status.value}")
                    onResult(null)
                }
            } catch (e: Throwable) {
                // Coroutine cancellation is rethrown so the job actually stops; every other
                // failure is logged and reported to the caller as null.
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "createCarrier failed", e)
                onResult(null)
            }
        }
    }

    override fun updateCarrier(request: UpdateCarrierRequest, onResult: (CarrierResponse?) -> Unit) {
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val resp: HttpResponse = seldaroClient.post(url("UPDATE_CARRIER")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val bodyStr = resp.bodyAsText()
                if (resp.status.isSuccess()) {
                    if (bodyStr.isBlank()) { onResult(null); return@launch }
                    onResult(json.decodeFromString(CarrierResponse.serializer().nullable, bodyStr))
                } else {
                    SeldaroLogger.e(TAG, "updateCarrier: HTTP ${resp.status.value}")
                    onResult(null)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "updateCarrier failed", e)
                onResult(null)
            }
        }
    }

}
