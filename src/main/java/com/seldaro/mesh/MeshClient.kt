package com.seldaro.mesh

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.mesh.internal.meshJson
import com.seldaro.mesh.model.InferenceChunkEnvelope
import com.seldaro.mesh.model.InferenceRequestEnvelope
import com.seldaro.mesh.model.MeshJobError
import com.seldaro.mesh.model.MeshNoNode
import com.seldaro.mesh.model.MeshNodeAssignment
import com.seldaro.mesh.model.MeshNodeRequest
import com.seldaro.mesh.model.MeshRoutingPolicy
import com.seldaro.mesh.model.MeshTransport
import com.seldaro.mesh.transport.MeshControlChannel
import com.seldaro.mesh.transport.MeshFrame
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Client-side mesh inference backed by the two-phase job protocol: pick a node
 * (`MESH_REQUEST_NODE`) → act on the server's `MESH_NODE_ASSIGNED` (relay → stream the
 * chunks; datachannel → signalling then consume the P2P stream).
 *
 * Timeout: if the server goes quiet mid-job, the flow fails with a
 * [MeshJobFailedException] rather than hanging forever. The watchdog has two phases:
 * - **Assignment-pending**: waiting for `MESH_NODE_ASSIGNED` / `MESH_NO_NODE`
 *   / `MESH_JOB_FAILED`. Default [assignmentTimeoutMs] (30 s).
 * - **Chunk-gap**: waiting for the next `MESH_JOB_CHUNK`. Default
 *   [chunkGapTimeoutMs] (90 s).
 *
 * `MESH_NO_NODE` / `MESH_JOB_FAILED` surface as typed [MeshNoNodeException] /
 * [MeshJobFailedException] so the caller can pick a cloud fallback.
 */
class MeshClient(
    private val channel: MeshControlChannel,
    private val signaling: MeshSignaling = MeshSignaling(channel),
    /** Max ms to wait for `MESH_NODE_ASSIGNED` after sending `MESH_REQUEST_NODE`. */
    internal val assignmentTimeoutMs: Long = DEFAULT_ASSIGNMENT_TIMEOUT_MS,
    /** Max ms to wait for the next `MESH_JOB_CHUNK` once the flow is assigned. */
    internal val chunkGapTimeoutMs: Long = DEFAULT_CHUNK_GAP_TIMEOUT_MS,
) {

    /**
     * Routes [request] to a mesh node under [policy] and streams the reply chunks.
     *
     * - The flow throws [MeshNoNodeException] when the server has no eligible node (the caller
     *   should degrade to the cloud provider) and [MeshJobFailedException] when the node errors.
     * - **Timeout**: throws [MeshJobFailedException] with code `"timeout"` if
     *   the server sends no assignment within [assignmentTimeoutMs] or goes silent for more
     *   than [chunkGapTimeoutMs] after an assignment arrives.
     */
    fun requestInference(
        request: InferenceRequestEnvelope,
        policy: MeshRoutingPolicy,
    ): Flow<InferenceChunkEnvelope> = channelFlow {
        // A conflated activity signal resets the watchdog whenever a frame arrives.
        // `assigned` switches the watchdog from the assignment-pending phase to the
        // chunk-gap phase as soon as MESH_NODE_ASSIGNED is received.
        val activity = Channel<Unit>(Channel.CONFLATED)
        val assigned = MutableStateFlow(false)

        // Start collecting the hot frame stream first: awaiting the connect handshake ahead
        // of collection could drop a frame that arrives before the collector subscribes.
        // `launch(UNDISPATCHED)` therefore subscribes the collector loop before `connect()`
        // is called.
        val collectorJob = launch(start = CoroutineStart.UNDISPATCHED) {
            this@MeshClient.channel.frames.collect { frame ->
                // Isolate per-frame failures (e.g. a serialization mismatch on a malformed
                // payload): a single bad frame must not tear down the entire flow. Re-throw
                // cancellation so coroutine cancellation propagates normally.
                try {
                    route(frame, request, assigned, activity)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    // A skipped frame sends no `activity` signal, so a run of bad frames still
                    // ends in a timeout.
                    SeldaroLogger.e(TAG, "skipping malformed ${frame.event} frame: ${t.message}", t)
                }
            }
        }
        // Watchdog — fires as a typed error if the server stalls at any phase.
        val watchdogJob = launch {
            while (isActive) {
                // With the defaults this is 30000 ms until the assignment arrives and 90000 ms
                // between chunks after that.
                val timeoutMs = if (assigned.value) chunkGapTimeoutMs else assignmentTimeoutMs
                // A wait already in progress keeps the timeout chosen when it began, and only a
                // signal restarts it. Because `activity` is conflated, several signals sent
                // between waits count as one.
                val signalled = withTimeoutOrNull(timeoutMs) { activity.receive() }
                if (signalled == null) {
                    val msg = if (assigned.value) "no chunk within ${timeoutMs}ms"
                              else "no node assignment within ${timeoutMs}ms"
                    // Closing with the exception makes the consumer's collect throw, and
                    // `awaitClose` then stops the collector.
                    close(MeshJobFailedException(code = "timeout", message = msg))
                    return@launch
                }
            }
        }

        // The watchdog is already running, so the time spent in `connect()` and `send()` counts
        // against [assignmentTimeoutMs].
        this@MeshClient.channel.connect()
        this@MeshClient.channel.send(
            "MESH_REQUEST_NODE",
            meshJson.encodeToString(MeshNodeRequest(request, policy)),
        )

        // Runs on every close, whether normal, by error, by timeout or because the consumer
        // cancelled.
        awaitClose { watchdogJob.cancel(); collectorJob.cancel() }
    }

    /**
     * Routes one server frame for this request. For `MESH_NODE_ASSIGNED` the relay path
     * forwards the node's chunks as they arrive, while the datachannel path performs the
     * signalling then collects the P2P stream.
     *
     * [assigned] is flipped to `true` on `MESH_NODE_ASSIGNED` so the watchdog switches its
     * phase. [activity] receives a signal on each relevant frame to reset the watchdog.
     */
    private suspend fun ProducerScope<InferenceChunkEnvelope>.route(
        frame: MeshFrame,
        request: InferenceRequestEnvelope,
        assigned: MutableStateFlow<Boolean>,
        activity: Channel<Unit>,
    ) {
        val jobId = request.jobId
        when (frame.event) {
            "MESH_NO_NODE" -> {
                val n = meshJson.decodeFromString<MeshNoNode>(frame.payloadJson)
                // Closes with a typed error and no activity signal. The flow ends, and
                // `awaitClose` then cancels the watchdog and collector.
                if (n.jobId == jobId) close(MeshNoNodeException(n.reason))
            }
            "MESH_NODE_ASSIGNED" -> {
                val a = meshJson.decodeFromString<MeshNodeAssignment>(frame.payloadJson)
                // Frames for other jobs return before signalling `activity`, so traffic for other
                // jobs never keeps this job's watchdog alive.
                if (a.jobId != jobId) return
                // Switch the watchdog to the chunk-gap phase before handling the assignment.
                assigned.value = true
                // Signal only after `assigned` is set, so the wakened watchdog loops and re-arms
                // with [chunkGapTimeoutMs] instead of the remaining assignment wait.
                activity.trySend(Unit)
                handleAssignment(a, request, activity)
            }
            "MESH_JOB_FAILED" -> {
                val e = meshJson.decodeFromString<MeshJobError>(frame.payloadJson)
                // The server's code and message are carried unchanged into the exception.
                if (e.jobId == jobId) close(MeshJobFailedException(e.code, e.message))
            }
            "MESH_JOB_CHUNK" -> {
                val chunk = meshJson.decodeFromString<InferenceChunkEnvelope>(frame.payloadJson)
                // Only chunks for this job reset the watchdog and reach the consumer.
                if (chunk.jobId == jobId) {
                    activity.trySend(Unit) // reset the chunk-gap watchdog
                    send(chunk)
                    // `send` suspends until the consumer takes the chunk, so the final chunk is
                    // delivered before the flow completes.
                    if (chunk.done) close()
                }
            }
        }
    }

    /**
     * Acts on a server-brokered assignment. Relay: chunks already flow as `MESH_JOB_CHUNK` in
     * [route], so there is nothing to do here. DataChannel: drive the signalling and
     * forward the node's reply chunks into this flow, resetting the watchdog per
     * chunk. Cloud: close so the caller degrades to the cloud provider.
     */
    private fun ProducerScope<InferenceChunkEnvelope>.handleAssignment(
        assignment: MeshNodeAssignment,
        request: InferenceRequestEnvelope,
        activity: Channel<Unit>,
    ) {
        when (assignment.transport) {
            // A cloud assignment takes the same exception type as "no node", so callers need one
            // fallback path.
            MeshTransport.CLOUD -> close(MeshNoNodeException("cloud_fallback"))
            // Runs in its own coroutine so `route` returns and the collector keeps reading frames
            // while the P2P stream is consumed.
            MeshTransport.DATACHANNEL -> launch {
                try {
                    signaling.consume(request, assignment).collect { chunk ->
                        activity.trySend(Unit) // reset the chunk-gap watchdog
                        send(chunk)
                        if (chunk.done) close()
                    }
                    // Ends the flow even if the P2P stream finished without a chunk marked `done`.
                    close() // complete normally once the P2P stream has finished,
                            // so the consumer's collect() returns instead of hanging.
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    // Signalling or P2P failures end the flow with the original throwable, not a
                    // [MeshJobFailedException].
                    close(t)
                }
            }
            MeshTransport.RELAY -> Unit // chunks arrive as MESH_JOB_CHUNK via route()
        }
    }

    companion object {
        private const val TAG = "MeshClient"

        /** Default assignment-pending timeout (30 s). */
        const val DEFAULT_ASSIGNMENT_TIMEOUT_MS = 30_000L

        /** Default chunk-gap timeout (90 s). */
        const val DEFAULT_CHUNK_GAP_TIMEOUT_MS = 90_000L
    }
}
