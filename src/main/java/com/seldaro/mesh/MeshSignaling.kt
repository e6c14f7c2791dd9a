package com.seldaro.mesh

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.mesh.internal.meshJson
import com.seldaro.mesh.model.InferenceChunkEnvelope
import com.seldaro.mesh.model.InferenceRequestEnvelope
import com.seldaro.mesh.model.MeshNodeAssignment
import com.seldaro.mesh.model.MeshSignal
import com.seldaro.mesh.model.MeshSignalKind
import com.seldaro.mesh.transport.MeshControlChannel
import com.seldaro.mesh.transport.PeerDataSession
import com.seldaro.mesh.webrtc.MeshPeer
import com.seldaro.mesh.webrtc.MeshPeerConnection
import com.seldaro.mesh.webrtc.MeshPeerConnectionPeer
import com.seldaro.mesh.webrtc.MeshPeerRawChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * WebRTC offer/answer/ICE handshake over the control channel, then streams
 * JSON `InferenceRequestEnvelope` / `InferenceChunkEnvelope` messages over a
 * [PeerDataSession] that wraps the handshake's opened DataChannel.
 *
 * Symmetric: `serve(offer, bridge)` handles the serving side (creates the
 * peer for an incoming offer and streams inference), while `consume` handles
 * the consuming side (creates an offer and streams its own request out).
 */
class MeshSignaling(
    private val channel: MeshControlChannel,
    private val iceProvider: MeshIceProvider = MeshIceProvider.stunOnly(),
    private val peerFactory: () -> MeshPeer = { MeshPeerConnectionPeer(MeshPeerConnection()) },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)),
    private val dataChannelLabel: String = DATA_CHANNEL_LABEL,
    private val handshakeTimeoutMs: Long = DEFAULT_HANDSHAKE_TIMEOUT_MS,
) {

    /**
     * Consuming side: initiate a WebRTC offer to [assignment.nodeId] for the
     * job inside [request], stream the peer's response back as a
     * [Flow] of [InferenceChunkEnvelope]s. Fails with [MeshNoNodeException]
     * if the peer has no DataChannel support, and with
     * [MeshJobFailedException] on connection failure or handshake timeout.
     */
    fun consume(
        request: InferenceRequestEnvelope,
        assignment: MeshNodeAssignment,
    ): Flow<InferenceChunkEnvelope> = channelFlow {
        val jobId = request.jobId
        val peer = peerFactory()
        if (!peer.supportsDataChannel) {
            // The flow fails here before awaitClose, so there is no teardown and no CLOSE signal.
            close(MeshNoNodeException("datachannel_unsupported"))
            return@channelFlow
        }
        peer.onStateChange = { state ->
            if (state == "failed") {
                // A "failed" state fails the flow. Every other state is ignored. Set before initialize,
                // which reports "failed" when no peer connection could be made.
                close(MeshJobFailedException("peer_failed", "connection failed"))
            }
        }
        peer.initialize(iceProvider.iceServers())

        val control = this@MeshSignaling.channel

        peer.onIceCandidate = { candidate ->
            control.send(
                "MESH_SIGNAL",
                meshJson.encodeToString<MeshSignal>(
                    MeshSignal(
                        jobId = jobId,
                        kind = MeshSignalKind.ICE,
                        toNodeId = assignment.nodeId,
                        candidate = candidate,
                    ),
                ),
            )
        }
        peer.createDataChannel(dataChannelLabel)

        val rawChannel = MeshPeerRawChannel(peer)
        val dataSession = PeerDataSession(rawChannel)

        // Handle signals (answer, ICE, close) from the serving node.
        val sigJob = launch {
            control.frames.collect { frame ->
                if (frame.event != "MESH_SIGNAL") return@collect
                // Malformed payloads are dropped rather than failing the flow.
                val sig = runCatching { meshJson.decodeFromString<MeshSignal>(frame.payloadJson) }.getOrNull()
                    ?: return@collect
                // One control channel carries signals for every job, so frames for other jobs are
                // skipped.
                if (sig.jobId != jobId) return@collect
                // A CLOSE from the serving node completes the flow normally, with no exception.
                handleConsumerSignal(sig, peer) { close() }
            }
        }

        // Inbound chunk pump runs concurrently with the signal pump — the
        // serving node streams chunks over the DataChannel, not signals.
        val inboundJob = launch {
            dataSession.inbound.collect { bytes ->
                val envelope = runCatching {
                    meshJson.decodeFromString<InferenceChunkEnvelope>(bytes.decodeToString())
                }.getOrNull() ?: return@collect
                // Chunks for other jobs on the same DataChannel are ignored.
                if (envelope.jobId != jobId) return@collect
                send(envelope)
                // The done chunk is emitted before close, so the collector always receives it.
                if (envelope.done) {
                    close()
                }
            }
        }

        // Send the request once the DataChannel reports open; the flag lets
        // the timeout watchdog see that the handshake completed.
        val channelOpened = MutableStateFlow(false)
        // A DataChannel cannot open before the offer/answer exchange, so registering this callback
        // ahead of createOffer cannot lose the event.
        peer.onDataChannelOpen = {
            channelOpened.value = true
            // The send is launched in the flow's scope, so it is cancelled along with the flow.
            launch {
                dataSession.send(
                    meshJson.encodeToString<InferenceRequestEnvelope>(request)
                        .encodeToByteArray(),
                )
            }
        }

        // Handshake timeout watchdog. Stays silent if the channel opened; only
        // fires if the open callback never arrives within the window.
        launch {
            delay(handshakeTimeoutMs)
            // With the default of 30_000 ms, the flow fails 30 s after start unless the channel
            // has opened by then.
            if (!channelOpened.value) {
                close(
                    MeshJobFailedException(
                        "timeout",
                        "datachannel handshake not complete within ${handshakeTimeoutMs}ms",
                    ),
                )
            }
        }

        val offerSdp = try {
            control.connect()
            // The signal pump, ICE callback and open callback are all registered before the offer goes
            // out, so an early answer or candidate is never missed.
            peer.createOffer()
        } catch (t: Throwable) {
            dataSession.close()
            peer.close()
            throw t
        }
        control.send(
            "MESH_SIGNAL",
            meshJson.encodeToString<MeshSignal>(
                MeshSignal(
                    jobId = jobId,
                    kind = MeshSignalKind.OFFER,
                    toNodeId = assignment.nodeId,
                    sdp = offerSdp,
                ),
            ),
        )

        // Runs on every close: done chunk, CLOSE signal, peer failure, timeout or downstream
        // cancellation. The pumps stop first, then CLOSE tells the serving node to stop its signal
        // collector, then the session and peer are released.
        awaitClose {
            sigJob.cancel()
            inboundJob.cancel()
            control.send(
                "MESH_SIGNAL",
                meshJson.encodeToString<MeshSignal>(
                    MeshSignal(jobId = jobId, kind = MeshSignalKind.CLOSE, toNodeId = assignment.nodeId),
                ),
            )
            dataSession.close()
            peer.close()
        }
    }

    private suspend fun handleConsumerSignal(sig: MeshSignal, peer: MeshPeer, onClose: () -> Unit) {
        when (sig.kind) {
            MeshSignalKind.ANSWER -> sig.sdp?.let {
                peer.setRemoteDescription(it, false)
            }
            MeshSignalKind.ICE -> sig.candidate?.let { peer.addIceCandidate(it) }
            MeshSignalKind.CLOSE -> onClose()
            else -> Unit
        }
    }

    /**
     * Serving side. Handles one incoming offer: creates a peer in passive
     * mode, awaits the DataChannel the consumer opens, and pumps every
     * [InferenceRequestEnvelope] on that channel through [bridge].
     */
    fun serve(offer: MeshSignal, bridge: LocalEngineBridge) {
        scope.launch {
            // runCatching would also catch CancellationException. It is rethrown so that
            // cancelling the scope stops the job instead of being logged as a failure.
            runCatching { serveSuspending(offer, bridge) }.onFailure { t ->
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "serve(${offer.jobId}) failed: ${t.message}", t)
            }
        }
    }

    private suspend fun serveSuspending(offer: MeshSignal, bridge: LocalEngineBridge) {
        val jobId = offer.jobId
        val peer = peerFactory()
        // The method returns without sending an answer, so the offering side only ends through its
        // own handshake timeout.
        if (!peer.supportsDataChannel) return
        peer.initialize(iceProvider.iceServers())

        val control = channel
        peer.onIceCandidate = { candidate ->
            control.send(
                "MESH_SIGNAL",
                meshJson.encodeToString<MeshSignal>(
                    MeshSignal(
                        jobId = jobId,
                        kind = MeshSignalKind.ICE,
                        toNodeId = offer.fromNodeId,
                        candidate = candidate,
                    ),
                ),
            )
        }

        // When the consumer's DataChannel arrives, wrap it in a session and
        // pump inference on it.
        peer.onRemoteDataChannel = {
            // This local shadows the control channel field, but only inside this lambda. The later
            // channel.frames and channel.send calls still reach the control channel.
            val channel = MeshPeerRawChannel(peer)
            val session = PeerDataSession(channel)
            // Wait for request envelopes on the new channel.
            scope.launch {
                session.inbound.collect { bytes ->
                    val envelope = runCatching {
                        meshJson.decodeFromString<InferenceRequestEnvelope>(bytes.decodeToString())
                    }.getOrNull() ?: return@collect
                    // Each envelope runs its own inference concurrently.
                    scope.launch {
                        runInference(envelope, bridge, session)
                    }
                }
            }
        }

        // Feed remote ICE candidates into the peer until the consumer closes.
        lateinit var sigCollector: Job
        // The collector cancels itself when the consumer sends CLOSE. It needs lateinit because
        // the lambda refers to its own Job, and it runs in the class scope so it outlives no
        // single callback.
        sigCollector = scope.launch {
            channel.frames.collect { frame ->
                if (frame.event != "MESH_SIGNAL") return@collect
                val sig = runCatching { meshJson.decodeFromString<MeshSignal>(frame.payloadJson) }
                    .getOrNull() ?: return@collect
                if (sig.jobId != jobId) return@collect
                when (sig.kind) {
                    MeshSignalKind.ICE -> sig.candidate?.let { peer.addIceCandidate(it) }
                    MeshSignalKind.CLOSE -> {
                        peer.close()
                        sigCollector.cancel()
                    }
                    else -> Unit
                }
            }
        }

        val answer = peer.createAnswer(offer.sdp.orEmpty())
        channel.send(
            "MESH_SIGNAL",
            meshJson.encodeToString<MeshSignal>(
                MeshSignal(
                    jobId = jobId,
                    kind = MeshSignalKind.ANSWER,
                    toNodeId = offer.fromNodeId,
                    sdp = answer,
                ),
            ),
        )

        // Keeps serveSuspending suspended until CLOSE cancels the collector. join returns normally
        // on cancellation, so serve logs nothing for an ordinary close.
        sigCollector.join()
    }

    private suspend fun runInference(
        request: InferenceRequestEnvelope,
        bridge: LocalEngineBridge,
        session: PeerDataSession,
    ) {
        try {
            try {
                bridge.infer(request).collect { chunk ->
                    session.send(
                        meshJson.encodeToString<InferenceChunkEnvelope>(chunk).encodeToByteArray(),
                    )
                }
            } catch (c: CancellationException) {
                // Rethrown first so cancellation is never reported to the consumer as an inference
                // error chunk.
                throw c
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "inference failed for ${request.jobId}: ${t.message}", t)
                // done = true makes the consumer's inbound pump emit this chunk and close its
                // flow, just as a normal last chunk would.
                val err = InferenceChunkEnvelope(
                    jobId = request.jobId,
                    done = true,
                    finishReason = "error",
                )
                try {
                    session.send(
                        meshJson.encodeToString<InferenceChunkEnvelope>(err).encodeToByteArray(),
                    )
                } catch (c: CancellationException) {
                    // A failed error send is only logged. The finally block must still send CLOSE.
                    throw c
                } catch (sendErr: Throwable) {
                    SeldaroLogger.e(
                        TAG,
                        "failed to send error chunk for ${request.jobId}: ${sendErr.message}",
                    )
                }
            }
        } finally {
            // Tell the consumer the serving side is done; its CLOSE handler
            // closes the flow, which runs the awaitClose teardown.
            channel.send(
                "MESH_SIGNAL",
                meshJson.encodeToString<MeshSignal>(
                    MeshSignal(jobId = request.jobId, kind = MeshSignalKind.CLOSE),
                ),
            )
        }
    }

    companion object {
        const val DATA_CHANNEL_LABEL: String = "mesh"
        const val DEFAULT_HANDSHAKE_TIMEOUT_MS: Long = 30_000L

        private const val TAG = "MeshSignaling"
        private const val STATE_FAILED = "failed"
    }
}
