package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.network.CreateLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.LabelListResponse
import com.seldaro.core.feature.shipping.carrier.network.LabelResponse
import com.seldaro.core.feature.shipping.carrier.network.RetrieveLabelRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

// Label creation and label retrieval calls: each posts the request with a fresh idempotency key
// and reports the decoded result, or null on an HTTP error, an empty body or a failure.
class ShippingCarrierNetwork : IShippingCarrierNetwork {
    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed call from cancelling the other calls in flight. onResult runs
     * on a Default dispatcher thread, not the caller's.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("ShippingCarrierNetwork")
    )

    override
     fun createLabel(request: CreateLabelRequest, onResult: (LabelResponse?) -> Unit) {
        scope.launch {
            try {
                // A new key is made on every call, so calling again with the same request sends a
                // different key.
                val idempotencyKey = IdempotencyKey.fresh()
                val client = seldaroClient
                val endpoint = url("CREATE_LABEL")
                val builder = HttpRequestBuilder().apply {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                    method = HttpMethod.Post
                }
                val response = HttpStatement(builder, client).execute()
                // The body is read before the status is checked, so error responses are also fully
                // read.
                val body = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "createLabel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // A blank body on success gives null rather than a decoding exception.
                if (body.isBlank()) {
                    onResult(null)
                } else {
                    // Decoding as nullable turns a literal JSON null body into a null result.
                    // Malformed JSON throws and ends in the catch block.
                    onResult(json.decodeFromString<LabelResponse?>(body))
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown so that a cancelled scope stops the coroutine instead
                // of being logged and reported to onResult as a null result.
                if (error is CancellationException) throw error
                SeldaroLogger.e("ShippingCarrierNetwork", "createLabel failed", error)
                onResult(null)
            }
        }
    }

    override
     fun retrieveLabels(
        request: RetrieveLabelRequest,
        onResult: (LabelListResponse?) -> Unit,
    ) {
        scope.launch {
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val client = seldaroClient
                val endpoint = url("RETRIEVE_LABEL")
                val builder = HttpRequestBuilder().apply {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                    method = HttpMethod.Post
                }
                val response = HttpStatement(builder, client).execute()
                val body = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "retrieveLabels: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (body.isBlank()) {
                    onResult(null)
                } else {
                    onResult(json.decodeFromString<LabelListResponse?>(body))
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                SeldaroLogger.e("ShippingCarrierNetwork", "retrieveLabels failed", error)
                onResult(null)
            }
        }
    }


    companion object {
        /**
         * This resolves the instance from the global Koin container, so that container must be
         * started and must provide this type.
         */
        fun shared(): ShippingCarrierNetwork = KoinPlatform.getKoin().get()
    }
}
