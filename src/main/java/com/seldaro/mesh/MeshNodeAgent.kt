package com.seldaro.mesh

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.mesh.internal.meshJson
import com.seldaro.mesh.model.InferenceResultEnvelope
import com.seldaro.mesh.model.MeshHeartbeat
import com.seldaro.mesh.model.MeshJobDispatch
import com.seldaro.mesh.model.MeshJobError
import com.seldaro.mesh.model.MeshJobStatus
import com.seldaro.mesh.model.MeshNode
import com.seldaro.mesh.model.MeshSignal
import com.seldaro.mesh.model.MeshSignalKind
import com.seldaro.mesh.transport.MeshControlChannel
import com.seldaro.mesh.transport.MeshFrame

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Runs on the device that owns the local engine. It registers the node, sends
 * heartbeats, listens for dispatched jobs, runs them against the [LocalEngineBridge],
 * and sends the results back over the control channel.
 */
class MeshNodeAgent(
    private val channel: MeshControlChannel,
    private val bridge: LocalEngineBridge,
    private val scope: CoroutineScope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler("MeshNodeAgent"),
        ),
    private val heartbeatIntervalMs: Long = 15_000L,
    /**
     * Answers WebRTC offers received over [channel]. Defaults to one bound to [channel].
     */
    private val signaling: MeshSignaling = MeshSignaling(channel, scope = scope),
    /**
     * Delay before the frame collector restarts after it fails (see [run]).
     */
    private val collectorRestartDelayMs: Long = 1_000L,
) {
    private var node: MeshNode? = null

    fun start(node: MeshNode) {
        // The node is stored before the launch so that the heartbeat loop, re-registration and
        // stop can all read it.
        this.node = node
        scope.launch { run(node) }
    }

    private suspend fun run(node: MeshNode) {
        channel.connect()
        channel.send("MESH_REGISTER_NODE", meshJson.encodeToString(node))
        scope.launch { heartbeatLoop() }
        scope.launch { reRegisterLoop() }

        // Never terminal: a failed frame collector is logged and restarted after
        // collectorRestartDelayMs, until this coroutine is cancelled.
        while (coroutineContext.isActive) {
            try {
                // If the frames flow completes normally, the loop also waits
                // collectorRestartDelayMs and collects it again.
                channel.frames.collect { frame -> handleFrame(frame) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that stop() ends the loop instead of having it
                // logged and restarted like a failure.
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "serve loop failed — restarting collector: ${e.message}", e)
            }
            delay(collectorRestartDelayMs)
        }
    }

    private fun handleFrame(frame: MeshFrame) {
        // A frame whose payload doesn't parse is logged and dropped, so it can't kill the
        // serve loop.
        try {
            when (frame.event) {
                "MESH_JOB_DISPATCH" -> {
                    val dispatch = meshJson.decodeFromString<MeshJobDispatch>(frame.payloadJson)
                    // Each job runs in its own coroutine, so frames keep being read and several
                    // jobs can run at once while an inference streams.
                    scope.launch { serve(dispatch) }
                }
                // WebRTC offers arrive relayed over the control channel. Non-offer
                // signals are ignored.
                "MESH_SIGNAL" -> {
                    val signal = meshJson.decodeFromString<MeshSignal>(frame.payloadJson)
                    if (signal.kind == MeshSignalKind.OFFER) signaling.serve(signal, bridge)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "skipping malformed ${frame.event} frame: ${e.message}", e)
        }
    }

    /**
     * Re-registers the node on every new control-channel session.
     *
     * `sessionEpoch` drops its initial emission via `.drop(1)`: the session
     * already opened by [run] has registered the node.
     */
    private suspend fun reRegisterLoop() {
        channel.sessionEpoch.drop(1).collect {
            // A session that starts before any node is set is skipped; there is nothing to
            // register.
            val current = node ?: return@collect
            SeldaroLogger.i(TAG, "new control-channel session — re-registering node ${current.nodeId}")
            channel.send("MESH_REGISTER_NODE", meshJson.encodeToString(current))
        }
    }

    private suspend fun serve(dispatch: MeshJobDispatch) {
        val jobId = dispatch.request.jobId
        try {
            bridge.infer(dispatch.request).collect { chunk ->
                channel.send("MESH_JOB_CHUNK", meshJson.encodeToString(chunk))
            }
            channel.send(
                "MESH_JOB_DONE",
                meshJson.encodeToString(InferenceResultEnvelope(jobId = jobId, status = MeshJobStatus.DONE)),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a stopped agent never reports MESH_JOB_FAILED for a job
            // that was cut off.
            throw e
        } catch (e: Throwable) {
            channel.send(
                "MESH_JOB_FAILED",
                meshJson.encodeToString(
                    MeshJobError(jobId = jobId, code = "engine_error", message = e.message ?: "inference failed"),
                ),
            )
        }
    }

    private suspend fun heartbeatLoop() {
        while (scope.isActive) {
            // The first heartbeat goes out one full interval after start, 15 seconds by default,
            // because registration in run already announces the node.
            delay(heartbeatIntervalMs)
            val current = node ?: continue
            channel.send(
                "MESH_NODE_HEARTBEAT",
                meshJson.encodeToString(MeshHeartbeat(current.nodeId, 0, current.status, current.models)),
            )
        }
    }

    /** Deregister cleanly and stop serving. */
    fun stop() {
        // Deregistration is sent before the scope is cancelled, and only if start was called. Its
        // payload is a heartbeat carrying just the nodeId.
        node?.let { channel.send("MESH_DEREGISTER_NODE", meshJson.encodeToString(MeshHeartbeat(nodeId = it.nodeId))) }
        scope.cancel()
    }

    companion object {
        private const val TAG = "MeshNodeAgent"
    }
}
