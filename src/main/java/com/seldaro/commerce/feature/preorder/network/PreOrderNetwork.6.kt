package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.BackorderConfigListResponse
import com.seldaro.core.feature.preorder.network.DeleteBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.ListBackorderConfigsRequest
import com.seldaro.core.feature.preorder.network.PreOrderOperationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

class PreOrderNetwork(

) : BaseNetwork(), IPreOrderNetwork {

    companion object {
        /**
         * Resolves the instance from the global Koin context, so it must be registered there
         * before this is called.
         */
        fun shared(): PreOrderNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

        /**
         * Sends request as a JSON POST. onResult runs once, with null on a blank body, a non-2xx
         * status, a decode error or a transport error.
         */
        override suspend fun listBackorderConfigs(
            request: ListBackorderConfigsRequest?,
            onResult: (BackorderConfigListResponse?) -> Unit
        ) {
                // This is resolved outside the try, so a failure here reaches the caller and
                // onResult is not called.
                val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/list")
                try {
                    // Each call gets a new key, so calling again is a new request to the server
                    // rather than a replay.
                    val idempotencyKey = IdempotencyKey.fresh()

                    val httpClient = seldaroClient

                    val httpResponse: HttpResponse = httpClient.request(endPoint) {
                        method = HttpMethod.Post
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        setBody(request)
                    }

                    val responseText = httpResponse.bodyAsText()
                    // This is checked before the status, so an error response with an empty body
                    // is logged as blank, not by its status code.
                    if (responseText.isBlank()) {
                        SeldaroLogger.e("PreOrderNetwork", "listBackorderConfigs: blank response body from $endPoint")
                        onResult(null)
                        return
                    }

                    SeldaroLogger.d("PreOrderNetwork", "listBackorderConfigs: response received, ${responseText.length} bytes")

                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e("PreOrderNetwork", "listBackorderConfigs: HTTP ${httpResponse.status.value}")
                        onResult(null)
                        return
                    }

                    val decoder = getDecoder()
                    // Decoding to a nullable type lets a literal JSON null reach onResult as null.
                    val responseObject = decoder.decodeFromString<BackorderConfigListResponse?>(responseText)
                    onResult(responseObject)
                } catch (thrown: Throwable) {
                    // Cancellation is rethrown so the coroutine stops instead of reporting it
                    // through onResult as an ordinary failure.
                    if (thrown is CancellationException) throw thrown
                    SeldaroLogger.e("PreOrderNetwork", "listBackorderConfigs failed", thrown)
                    onResult(null)
                }
        }

        /**
         * This follows the same flow and failure rules as listBackorderConfigs, against the delete
         * endpoint.
         */
        override suspend fun deleteBackorderConfig(
            request: DeleteBackorderConfigRequest?,
            onResult: (PreOrderOperationResponse?) -> Unit
        ) {
                val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/delete")
                try {
                    val idempotencyKey = IdempotencyKey.fresh()

                    val httpClient = seldaroClient

                    val httpResponse: HttpResponse = httpClient.request(endPoint) {
                        method = HttpMethod.Post
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        setBody(request)
                    }

                    val responseText = httpResponse.bodyAsText()
                    if (responseText.isBlank()) {
                        SeldaroLogger.e("PreOrderNetwork", "deleteBackorderConfig: blank response body from $endPoint")
                        onResult(null)
                        return
                    }

                    SeldaroLogger.d("PreOrderNetwork", "deleteBackorderConfig: response received, ${responseText.length} bytes")

                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e("PreOrderNetwork", "deleteBackorderConfig: HTTP ${httpResponse.status.value}")
                        onResult(null)
                        return
                    }

                    val decoder = getDecoder()
                    val responseObject = decoder.decodeFromString<PreOrderOperationResponse?>(responseText)
                    onResult(responseObject)
                } catch (thrown: Throwable) {
                    if (thrown is CancellationException) throw thrown
                    SeldaroLogger.e("PreOrderNetwork", "deleteBackorderConfig failed", thrown)
                    onResult(null)
                }
        }
}
