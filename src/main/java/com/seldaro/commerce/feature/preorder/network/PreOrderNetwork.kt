package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.preorder.network.CreatePreOrderRequest
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.RetrievePreOrderRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    companion object {
        private const val TAG = "PreOrderNetwork"

        fun shared(): PreOrderNetwork {
            // Touch SeldaroKoin so its object is initialized before the lookup.
            SeldaroKoin
            return KoinPlatform.getKoin().get<PreOrderNetwork>()
        }
    }

    /**
     * Calls onResult exactly once on every path except cancellation. Null stands for any failure:
     * transport error, blank body, non-2xx status, or undecodable JSON.
     */
    override suspend fun createPreOrder(
        request: CreatePreOrderRequest?,
        onResult: (PreOrderResponse?) -> Unit
    ) {
        val path = "/create"
        val url  = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", path)
        try {
            // A new key is made on every call, so two calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = getSeldaroClient().post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // The blank check runs before the status check, so an error response with an empty
            // body is logged as blank rather than by its HTTP code.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "createPreOrder: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "createPreOrder: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "createPreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null body yield null. Malformed JSON
            // throws and reaches the catch below.
            onResult(decoder.decodeFromString(PreOrderResponse.serializer().nullable, body))
        } catch (e: Throwable) {
            // Catching Throwable would also catch coroutine cancellation, so it is rethrown to
            // stop the caller's cancellation from turning into a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "createPreOrder failed", e)
            onResult(null)
        }
    }

    /**
     * Same flow as createPreOrder, including POST and an idempotency key, against the retrieve
     * path.
     */
    override suspend fun retrievePreOrder(
        request: RetrievePreOrderRequest?,
        onResult: (PreOrderResponse?) -> Unit
    ) {
        val path = "/retrieve"
        val url  = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", path)
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = getSeldaroClient().post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrievePreOrder: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrievePreOrder: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrievePreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString(PreOrderResponse.serializer().nullable, body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "retrievePreOrder failed", e)
            onResult(null)
        }
    }
}
