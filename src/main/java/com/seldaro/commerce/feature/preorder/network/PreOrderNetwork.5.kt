package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.preorder.network.BackorderConfigResponse
import com.seldaro.core.feature.preorder.network.RetrieveBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.UpdateBackorderConfigRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString

/**
 * Every failure path reports null through the callback instead of throwing, except coroutine
 * cancellation.
 */
class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    companion object {
        /**
         * Resolves the instance from the Koin container; whether callers share one depends on how
         * it is registered there.
         */
        fun shared(): PreOrderNetwork = SeldaroKoin.getKoin().get()
    }

    /**
     * Calls onResult exactly once unless the coroutine is cancelled, passing null on a blank body,
     * a non-2xx status, or a decode or transport error.
     */
    override suspend fun retrieveBackorderConfig(
        request: RetrieveBackorderConfigRequest,
        onResult: (BackorderConfigResponse?) -> Unit
    ) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/retrieve")

        try {
            // A new key is generated on every invocation.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().preparePost(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val body = response.bodyAsText()

            // Checked before the status, so a failed response with an empty body is logged as
            // blank rather than by its HTTP code.
            if (body.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "retrieveBackorderConfig: blank response body from $endPoint")
                onResult(null)
                return
            }
            SeldaroLogger.d("PreOrderNetwork", "retrieveBackorderConfig: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "retrieveBackorderConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A body of literal JSON null decodes to a null result.
            onResult(decoder.decodeFromString<BackorderConfigResponse?>(body))
        } catch (e: Throwable) {
            // Rethrown so cancellation reaches the calling coroutine instead of becoming a null
            // result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("PreOrderNetwork", "retrieveBackorderConfig failed", e)
            onResult(null)
        }
    }

    /**
     * Same contract as retrieveBackorderConfig, against the update path.
     */
    override suspend fun updateBackorderConfig(
        request: UpdateBackorderConfigRequest,
        onResult: (BackorderConfigResponse?) -> Unit
    ) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/update")

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().preparePost(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val body = response.bodyAsText()

            if (body.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "updateBackorderConfig: blank response body from $endPoint")
                onResult(null)
                return
            }
            SeldaroLogger.d("PreOrderNetwork", "updateBackorderConfig: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "updateBackorderConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            onResult(decoder.decodeFromString<BackorderConfigResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("PreOrderNetwork", "updateBackorderConfig failed", e)
            onResult(null)
        }
    }
}
