package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.ComputeNode
import com.seldaro.compute.feature.node.model.ComputeNodeDetail
import com.seldaro.compute.feature.node.model.EnrollNodeRequest
import com.seldaro.compute.feature.node.model.EnrollNodeResponse
import com.seldaro.compute.feature.node.model.HeartbeatRequest
import com.seldaro.compute.feature.node.model.HeartbeatResponse
import com.seldaro.compute.feature.node.model.NodeActionResponse
import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.model.RotateNodeKeyResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    override suspend fun enroll(
        request: EnrollNodeRequest?, onResult: (EnrollNodeResponse?) -> Unit
    ) {
    }

    override suspend fun rotateKey(
        request: RotateNodeKeyRequest?, onResult: (RotateNodeKeyResponse?) -> Unit
    ) {
        val operation = "rotateKey"
        val path = "/nodes/rotate-key"
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        // The endpoint is resolved outside the try, so a failure there reaches the caller instead
        // of becoming a null result.
        try {
            // Each call creates a new key, so two separate rotateKey calls are never treated as
            // one request.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A successful response with an empty or whitespace body is reported as null instead
            // of failing to decode.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer turns a JSON null body into a null result instead of a
            // decoding error.
            onResult(decoder.decodeFromString(RotateNodeKeyResponse.serializer().nullable, body))
        } catch (e: Throwable) {
            // Cancellation must propagate; any other failure is reported as a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeNodeNetwork", "$operation failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun heartbeat(
        nodeId: String, request: HeartbeatRequest?, onResult: (HeartbeatResponse?) -> Unit
    ) {
    }

    override suspend fun drain(nodeId: String, onResult: (NodeActionResponse?) -> Unit) {
    }

    override suspend fun deregister(nodeId: String, onResult: (NodeActionResponse?) -> Unit) {
    }

    override suspend fun list(onResult: (List<ComputeNode>?) -> Unit) {
    }

    override suspend fun get(nodeId: String, onResult: (ComputeNodeDetail?) -> Unit) {
    }

    companion object {
        /**
         * This resolves the instance from Koin, so a ComputeNodeNetwork definition must be
         * registered before this is called, or get() throws.
         */
        fun shared(): ComputeNodeNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

}
