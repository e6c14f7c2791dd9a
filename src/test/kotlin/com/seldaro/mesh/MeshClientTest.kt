package com.seldaro.mesh

import com.seldaro.mesh.model.InferenceChunkEnvelope
import com.seldaro.mesh.model.InferenceRequestEnvelope
import com.seldaro.mesh.model.MeshCapabilities
import com.seldaro.mesh.model.MeshJobDispatch
import com.seldaro.mesh.model.MeshNode
import com.seldaro.mesh.model.MeshNodeAssignment
import com.seldaro.mesh.model.MeshNodeRequest
import com.seldaro.mesh.model.MeshNoNode
import com.seldaro.mesh.model.MeshRoutingPolicy
import com.seldaro.mesh.transport.MeshControlChannel
import com.seldaro.mesh.transport.MeshFrame
import com.seldaro.mesh.transport.PeerDataSession
import com.seldaro.mesh.transport.RawDataChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshClientTest {

    /** One end of an in-memory relay: what is sent goes to [onSend]; [frames] replays what the relay delivers. */
    private class Pipe(private val onSend: (MeshFrame) -> Unit) : MeshControlChannel {
        override val frames = MutableSharedFlow<MeshFrame>(replay = 64)
        override fun send(event: String, payloadJson: String) = onSend(MeshFrame(event, payloadJson))
        override suspend fun connect() = Unit
        override fun close() = Unit
        fun deliver(event: String, payloadJson: String) = check(frames.tryEmit(MeshFrame(event, payloadJson)))
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val request = InferenceRequestEnvelope(jobId = "job-1", model = "tiny")

    @Test
    fun inferenceIsRelayedToANodeAgentAndItsChunksStreamBack() = runBlocking {
        // The relay assigns every request to the one node and forwards that node's chunks back.
        lateinit var client: Pipe
        val node = Pipe { frame -> if (frame.event == "MESH_JOB_CHUNK") client.deliver(frame.event, frame.payloadJson) }
        client = Pipe { frame ->
            if (frame.event == "MESH_REQUEST_NODE") {
                val req = json.decodeFromString(MeshNodeRequest.serializer(), frame.payloadJson).request
                client.deliver("MESH_NODE_ASSIGNED", json.encodeToString(MeshNodeAssignment.serializer(), MeshNodeAssignment(req.jobId, "node-1")))
                node.deliver("MESH_JOB_DISPATCH", json.encodeToString(MeshJobDispatch.serializer(), MeshJobDispatch("user-1", req)))
            }
        }
        val engine = object : LocalEngineBridge {
            override fun capabilities() = MeshCapabilities()
            override suspend fun availableModels() = listOf("tiny")
            override fun infer(request: InferenceRequestEnvelope) = flowOf(
                InferenceChunkEnvelope(request.jobId, "Hel"),
                InferenceChunkEnvelope(request.jobId, "lo", done = true),
            )
        }
        val agent = MeshNodeAgent(node, engine)
        agent.start(MeshNode(nodeId = "node-1", userId = "u", appId = "a", deviceId = "d", models = listOf("tiny")))

        val chunks = withTimeout(10_000) { MeshClient(client).requestInference(request, MeshRoutingPolicy()).toList() }
        agent.stop()

        assertEquals("Hello", chunks.joinToString("") { it.text })
    }

    @Test
    fun noNodeAndServerSilenceEndInTypedErrors() = runBlocking {
        lateinit var refusing: Pipe
        refusing = Pipe { refusing.deliver("MESH_NO_NODE", json.encodeToString(MeshNoNode.serializer(), MeshNoNode("job-1"))) }
        val noNode = runCatching { MeshClient(refusing).requestInference(request, MeshRoutingPolicy()).toList() }.exceptionOrNull()
        assertTrue(noNode is MeshNoNodeException && noNode.reason == "no_node_available")

        val silent = runCatching {
            MeshClient(Pipe {}, assignmentTimeoutMs = 100).requestInference(request, MeshRoutingPolicy()).toList()
        }.exceptionOrNull()
        assertTrue(silent is MeshJobFailedException && silent.code == "timeout")
    }

    @Test
    fun aFrameArrivingAsTheSessionAttachesIsDelivered() = runBlocking {
        // An open channel hands over a one-chunk message ("hi") as soon as the session registers for it.
        val frame = ByteArray(12) + byteArrayOf(1) + "hi".encodeToByteArray()
        val channel = object : RawDataChannel {
            override fun send(bytes: ByteArray) = Unit
            override fun bufferedAmount() = 0L
            override fun close() = Unit
            override var onMessage: ((ByteArray) -> Unit)? = null
                set(value) { field = value; value?.invoke(frame) }
        }
        assertEquals("hi", withTimeout(10_000) { PeerDataSession(channel).inbound.first() }.decodeToString())
    }
}
