package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.EndCallResponse
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.call.network.FetchCallResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * Posts call requests (end, retrieve) and decodes the responses.
 */
class CallNetwork : BaseNetwork(), ICallNetwork {

    companion object {
        /** Shared instance resolved from Koin. */
        fun shared(): CallNetwork = KoinPlatform.getKoin().get()
    }

    // MARK: Call (REST)

    override suspend fun endCall(request: EndCallRequest, onResult: (EndCallResponse?) -> Unit) {
        // The URL is resolved outside the try, so a failure here reaches the caller instead of
        // onResult(null).
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/chat/call/", "end")
        try {
            // A new key is made on every invocation, so two calls never share one.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            // The blank check runs before the status check, so an error status with an empty body
            // logs only this warning.
            if (text.isBlank()) {
                SeldaroLogger.w("CallNetwork", "endCall: blank response body")
                onResult(null); return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CallNetwork", "endCall: HTTP ${response.status.value}")
                onResult(null); return
            }
            // The nullable serializer makes a literal null body decode to a null result rather
            // than throw.
            onResult(decoder.decodeFromString(EndCallResponse.serializer().nullable, text))
        } catch (e: CancellationException) {
            // This catch must stay ahead of the Throwable catch, so coroutine cancellation
            // propagates instead of being reported as a null result.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("CallNetwork", "endCall failed: ${t.message}", t)
            onResult(null)
        }
    }
    /**
     * Same flow as endCall: blank, non-success, failed or cancelled requests never deliver a
     * response.
     */
    override suspend fun retrieve(request: FetchCallRequest, onResult: (FetchCallResponse?) -> Unit) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/chat/call/", "retrieve")
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.w("CallNetwork", "retrieve: blank response body")
                onResult(null); return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CallNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null); return
            }
            onResult(decoder.decodeFromString(FetchCallResponse.serializer().nullable, text))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("CallNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }
}
