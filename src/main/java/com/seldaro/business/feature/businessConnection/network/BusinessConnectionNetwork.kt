package com.seldaro.business.feature.businessConnection.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.business.connection.network.BusinessConnectionActionRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionActionResponse
import com.seldaro.core.feature.business.connection.network.BusinessConnectionRetrieveRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionRetrieveResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException

/**
 * Each request runs as a coroutine in the given scope, so onResult runs in that scope's context.
 * Cancelling the scope cancels calls still pending.
 */
class BusinessConnectionNetwork(
    val json: Json,
    private val scope: CoroutineScope
) {
    fun reject(
        request: BusinessConnectionActionRequest,
        onResult: (BusinessConnectionActionResponse?) -> Unit
    ) {
        scope.launch {
            // This lookup happens outside the try, so an exception here is not caught below and
            // onResult is not called.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(ROUTE_PATH,"REJECT_BUSINESS_CONNECTION")
            try {
                // A new key is made on every invocation, so calling reject twice sends two
                // distinct keys.
                val idempotencyKey = IdempotencyKey.fresh()
                val client = getSeldaroClient()
                val httpResponse = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = httpResponse.bodyAsText()
                // This check comes before the status check, so a failed response with an empty
                // body gives null without logging the HTTP error.
                if (body.isBlank()) {
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "[reject] response received, ${body.length} bytes")
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "reject: HTTP ${httpResponse.status.value}")
                    onResult(null)
                    return@launch
                }
                // The nullable serializer lets a JSON null body decode to a null result instead of
                // throwing.
                onResult(json.decodeFromString(BusinessConnectionActionResponse.serializer().nullable,body))
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine stops, rather than being reported
                // through onResult as a failed call.
                if (e is CancellationException) {
                    throw e
                }
                SeldaroLogger.e(TAG, "reject failed", e)
                onResult(null)
            }
        }
    }

    fun retrieve(
        request: BusinessConnectionRetrieveRequest,
        onResult: (BusinessConnectionRetrieveResponse?) -> Unit
    ) {
        scope.launch {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(ROUTE_PATH,"RETRIEVE_BUSINESS_CONNECTION")
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val client = getSeldaroClient()
                val httpResponse = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = httpResponse.bodyAsText()
                if (body.isBlank()) {
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "[retrieve] response received, ${body.length} bytes")
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${httpResponse.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString(BusinessConnectionRetrieveResponse.serializer().nullable,body))
            } catch (e: Throwable) {
                if (e is CancellationException) {
                    throw e
                }
                SeldaroLogger.e(TAG, "retrieve failed", e)
                onResult(null)
            }
        }
    }

    private companion object {
        const val TAG = "BusinessConnectionNetwork"
        /**
         * Both actions share this route, and the action name passed to getRestApiEndPointFor
         * selects the endpoint.
         */
        const val ROUTE_PATH = "/api/store/"
    }
}
