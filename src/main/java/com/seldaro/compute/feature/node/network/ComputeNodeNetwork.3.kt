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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * Posts node actions to the compute API and reports the decoded response through a callback.
 */
class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    companion object {
        /**
         * Returns the instance registered in Koin's root scope rather than building a new one.
         */
        fun shared(): ComputeNodeNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(ComputeNodeNetwork::class, null, null)
    }

    override suspend fun resumeNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit) {
        val name = "resumeNode"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/resume")
        try {
            // A new key is made on every call, so calling this again is a separate request, not a
            // repeat of an earlier one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
                header("Idempotency-Key", idempotencyKey)
            }
            // The body is read before the status check, even though it is discarded when the
            // status is not a success.
            val responseString = response.bodyAsText()
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}")
                    onResult(null)
                }
                // A blank body is not decoded and is reported as null.
                responseString.isBlank() -> onResult(null)
                else -> {
                    // The nullable serializer turns a literal JSON null body into null instead of
                    // an error. Malformed JSON throws and lands in the catch below, which also
                    // reports null.
                    val parsed: NodeActionResponse? = decoder.decodeFromString(NodeActionResponse.serializer().nullable, responseString)
                    onResult(parsed)
                }
            }
        } catch (e: Throwable) {
            // Rethrow cancellation so the calling coroutine stops instead of the cancellation
            // being logged and reported as a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeNodeNetwork", "$name failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun deleteNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit) {
        val name = "deleteNode"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/delete")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
                header("Idempotency-Key", idempotencyKey)
            }
            val responseString = response.bodyAsText()
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}")
                    onResult(null)
                }
                responseString.isBlank() -> onResult(null)
                else -> {
                    val parsed: NodeActionResponse? = decoder.decodeFromString(NodeActionResponse.serializer().nullable, responseString)
                    onResult(parsed)
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeNodeNetwork", "$name failed: ${e.message}", e)
            onResult(null)
        }
    }
}
