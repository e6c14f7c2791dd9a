package com.seldaro.commerce.feature.inventory.restock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.restock.network.CreateRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.CreateRestockAlertResponse
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertResponse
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

/**
 * Both calls post the request as JSON and report through onResult: the decoded response, or null
 * when the body is blank, the status is not 2xx, or the call throws.
 */
class RestockAlertNetwork : BaseNetwork(), IRestockAlertNetwork {

    override suspend fun retrieve(
        request: RetrieveRestockAlertRequest?,
        onResult: (RetrieveRestockAlertResponse?) -> Unit
    ) {
        val endpoint =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "retrieve")
        try {
            // A new key is made on every call, so two calls with the same request send different
            // keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = getSeldaroClient().post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseText = response.bodyAsText()
            // A blank body gives null before the status is checked, so an empty error response and
            // an empty success reach the caller the same way.
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "retrieve: success")

            // A non-2xx response with a body is not decoded; only its status code is logged.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a JSON null body decode to null instead of throwing.
            onResult(
                getDecoder().decodeFromString(
                    RetrieveRestockAlertResponse.serializer().nullable,
                    responseText
                )
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine ends as cancelled; network and decode
            // errors become onResult(null).
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun create(
        request: CreateRestockAlertRequest?,
        onResult: (CreateRestockAlertResponse?) -> Unit
    ) {
        val endpoint =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "create")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = getSeldaroClient().post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseText = response.bodyAsText()
            // Same blank-body rule as retrieve.
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "create: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            onResult(
                getDecoder().decodeFromString(
                    CreateRestockAlertResponse.serializer().nullable,
                    responseText
                )
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown here as in retrieve.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    companion object {
        private const val TAG = "RestockAlertNetwork"

        // Resolves the instance from the Koin root scope.
        fun shared(): RestockAlertNetwork = KoinPlatform.getKoin().get()
    }
}
