package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.shipping.carrier.network.CarrierListResponse
import com.seldaro.core.feature.shipping.carrier.network.CarrierResponse
import com.seldaro.core.feature.shipping.carrier.network.DeleteCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveCarrierRequest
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

// This file shows part of the class ShippingCarrierNetwork: the carrier retrieve and
// delete requests, which run in its coroutine scope and report results through callbacks.
// Member used here, declared in other parts:
//   private fun url(action: String): String
class ShippingCarrierNetwork : IShippingCarrierNetwork {

    /* ============================================================
       DI
       ============================================================ */

    companion object {
        fun shared(): ShippingCarrierNetwork =
            SeldaroKoin.get()
    }

    /* ============================================================
       INTERNALS
       ============================================================ */

    private val json = AppJson.json

    /**
     * Supervised network scope on the default dispatcher with a logging exception handler.
     * Request callbacks run on this scope, not the caller's dispatcher.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler(className = "ShippingCarrierNetwork")
    )

    /**
     * Posts the request and always delivers a CarrierListResponse or null to onResult on the
     * network scope. Null covers HTTP errors, a blank body, decode failures and other exceptions
     * alike, so callers cannot tell them apart.
     */
    override fun retrieveCarriers(
        request: RetrieveCarrierRequest,
        onResult: (CarrierListResponse?) -> Unit
    ) {

        scope.launch {

            try {

                // A new key is generated on every call, so two calls with the same request go out
                // with different keys.
                val idemKey = IdempotencyKey.fresh()

                val response = seldaroClient.post(
                    url("RETRIEVE_CARRIER")
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }

                // The body is read before the status check, so it is consumed even for error
                // responses.
                val text = response.bodyAsText()

                if (!response.status.isSuccess()) {

                    SeldaroLogger.e(
                        tag = "ShippingCarrierNetwork",
                        message = "retrieveCarriers: HTTP ${response.status.value}"
                    )

                    onResult(null)
                    return@launch
                }

                // A blank 2xx body is reported as null without logging, because decoding an empty
                // string would throw.
                if (text.isBlank()) {

                    onResult(null)
                    return@launch
                }

                // The nullable serializer turns a literal JSON null body into a null result rather
                // than a decoding error. Malformed JSON still throws and ends up in the catch
                // block.
                val result = json.decodeFromString(
                    CarrierListResponse.serializer().nullable,
                    text
                )

                onResult(result)

            } catch (t: Throwable) {

                // Cancellation is rethrown so that a cancelled coroutine stops, instead of being
                // logged and reported to onResult as a failed request.
                if (t is CancellationException) {
                    throw t
                }

                SeldaroLogger.e(
                    tag = "ShippingCarrierNetwork",
                    message = "retrieveCarriers failed",
                    throwable = t
                )

                onResult(null)
            }
        }
    }

    /**
     * Uses the same flow as retrieveCarriers, with the DELETE_CARRIER action. Any failure reaches
     * onResult as null.
     */
    override fun deleteCarrier(
        request: DeleteCarrierRequest,
        onResult: (CarrierResponse?) -> Unit
    ) {

        scope.launch {

            try {

                val idemKey = IdempotencyKey.fresh()

                val response = seldaroClient.post(
                    url("DELETE_CARRIER")
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }

                val text = response.bodyAsText()

                if (!response.status.isSuccess()) {

                    SeldaroLogger.e(
                        tag = "ShippingCarrierNetwork",
                        message = "deleteCarrier: HTTP ${response.status.value}"
                    )

                    onResult(null)
                    return@launch
                }

                if (text.isBlank()) {

                    onResult(null)
                    return@launch
                }

                val result = json.decodeFromString(
                    CarrierResponse.serializer().nullable,
                    text
                )

                onResult(result)

            } catch (t: Throwable) {

                if (t is CancellationException) {
                    throw t
                }

                SeldaroLogger.e(
                    tag = "ShippingCarrierNetwork",
                    message = "deleteCarrier failed",
                    throwable = t
                )

                onResult(null)
            }
        }
    }
}
