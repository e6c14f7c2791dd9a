package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.ListComputeNodesResponse
import com.seldaro.core.constant.SeldaroConfig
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
import org.koin.mp.KoinPlatform

class ComputeNodeNetwork : IComputeNodeNetwork, BaseNetwork() {

    companion object {
        private const val TAG = "ComputeNodeNetwork"
        /**
         * Looks the instance up in the Koin root scope on every call instead of caching it.
         */
        fun shared(): ComputeNodeNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(ComputeNodeNetwork::class, null, null)
    }

    /**
     * Posts [request] as JSON with a fresh idempotency key; [onResult] gets the decoded body,
     * or null on an HTTP error, an empty body or a failure.
     */
    private suspend inline fun <reified REQ, reified RESP> post(
        path: String,
        request: REQ?,
        label: String,
        onResult: (RESP?) -> Unit
    ) {
        val prefix = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            // A new key is made on every call, so two separate calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(prefix) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            // Any non-2xx status gives null; the body is not decoded then.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank body gives null here rather than reaching the decoder and landing in the
            // failure branch.
            onResult(
                if (bodyText.isNotBlank()) decoder.decodeFromString<RESP?>(bodyText) else null
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${e.message}", e)
            onResult(null)
        }
    }

    /** POST /api/compute/nodes/list. */
    override suspend fun listNodes(
        request: ListComputeNodesRequest?,
        onResult: (ListComputeNodesResponse?) -> Unit
    ) = post("/nodes/list", request, "listNodes", onResult)

}
