package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

// Posts node actions to the compute API and passes the decoded result to a callback;
// failures are logged and reported as a null result.
class ComputeNodeNetwork :
    BaseNetwork(), IComputeNodeNetwork {

    companion object {
        /**
         * Resolves the instance registered with Koin; throws if none is registered.
         */
        fun shared(): ComputeNodeNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun drainNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit) {
        val urlPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/drain")
        try {
            // A fresh key per call makes each invocation a distinct request to the server; only a
            // retry that reuses this key would be treated as a repeat.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                url(urlPath); header("Idempotency-Key", idempotencyKey)
                contentType(ContentType.Application.Json); setBody(request)
            }
            val raw = response.bodyAsText()
            // Any non-2xx status yields null, so callers cannot tell a rejected action from a
            // network failure.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}")
                onResult(null); return
            }
            // An empty or whitespace-only success body is reported as null rather than passed to
            // the decoder, which would throw on it.
            if (raw.isBlank()) { onResult(null); return }
            onResult(decoder.decodeFromString<NodeActionResponse?>(raw))
        } catch (e: Throwable) {
            // Catching Throwable would also catch coroutine cancellation, so it is rethrown to let
            // the caller's scope cancel instead of reporting a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeNodeNetwork", "drainNode failed: ${e.message}", e)
            onResult(null)
        }
    }
    override suspend fun pauseNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit) {
        val urlPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/pause")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                url(urlPath); header("Idempotency-Key", idempotencyKey)
                contentType(ContentType.Application.Json); setBody(request)
            }
            val raw = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}")
                onResult(null); return
            }
            if (raw.isBlank()) { onResult(null); return }
            onResult(decoder.decodeFromString<NodeActionResponse?>(raw))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeNodeNetwork", "pauseNode failed: ${e.message}", e)
            onResult(null)
        }
    }
}
