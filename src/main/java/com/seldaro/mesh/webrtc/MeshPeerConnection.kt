/*
 * Wraps one Google WebRTC PeerConnection that carries raw bytes over a single ordered data
 * channel, with SDP and ICE exchanged as plain strings. initialize must run first, because it
 * fills the nullable factory and connection fields that the SDP, ICE and channel methods read.
 * Until then, and after close, those methods do nothing or return an empty string, false or zero.
 * SDP steps suspend on SdpObserver callbacks through suspendCancellableCoroutine and resume with
 * an empty description on failure instead of throwing. Local candidates leave through
 * onIceCandidate as hand-built JSON, and remote ones return through addIceCandidate via the
 * matching minimal parser.
 */
package com.seldaro.mesh.webrtc

import android.content.Context
import com.seldaro.core.feature.call.model.IceServer
import com.seldaro.core.log.SeldaroLogger
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * WebRTC [PeerConnection] for the mesh data plane, built with Google WebRTC.
 *
 * Usage flow (caller / offerer):
 *   initialize → createDataChannel → createOffer → setRemoteDescription(answer)
 *   → addIceCandidate* → [onDataChannelOpen] → send(byte[])
 *
 * Usage flow (callee / answerer):
 *   initialize → setRemoteDescription(offer) → createAnswer → addIceCandidate*
 *   → [onRemoteDataChannel] → [onDataChannelOpen] → send(byte[])
 *
 * Failures other than cancellation are caught and logged via [SeldaroLogger].
 */
class MeshPeerConnection {

    /**
     * Used as the log tag for every SeldaroLogger call in this class.
     */
    private val tag = MeshPeerConnection::class.java.simpleName

    // ---- WebRTC core objects ----
    private var factory: PeerConnectionFactory? = null
    /**
     * Null until initialize succeeds and again after close; each SDP, ICE and channel-creation
     * method returns early while it is null.
     */
    private var peerConnection: PeerConnection? = null
    /**
     * Set by attachDataChannel on either side; send, bufferedAmount and close all use whichever
     * channel was attached last.
     */
    private var dataChannel: DataChannel? = null

    // ---- Callbacks ----
    var onIceCandidate: ((String) -> Unit)? = null       // receives each local trickle candidate as JSON
    /**
     * Values are lowercased PeerConnectionState names, so "new" and "disconnected" can also
     * arrive; initialize also sends "failed" itself when setup does not complete.
     */
    var onStateChange: ((String) -> Unit)? = null        // "connecting" / "connected" / "failed" / "closed"
    /**
     * Invoked when the attached channel reaches OPEN, either from its observer or right away in
     * attachDataChannel if it is already open.
     */
    var onDataChannelOpen: (() -> Unit)? = null
    /**
     * Receives a new array copied out of each incoming buffer, whether the message was sent as
     * text or binary.
     */
    var onDataChannelMessage: ((ByteArray) -> Unit)? = null
    var onRemoteDataChannel: (() -> Unit)? = null        // fires when the remote side opens the channel (callee)
    /**
     * Invoked from close's finally block, so it runs even when teardown throws, and again on every
     * repeated close.
     */
    var onClosed: (() -> Unit)? = null

    // ------------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------------

    /** Initialize the WebRTC factory and create a [PeerConnection] with the given ICE servers. */
    fun initialize(iceServers: List<IceServer>) {
        // Any failure except cancellation is logged and reported as "failed", so initialize itself
        // never throws an ordinary exception.
        runCatching {
            // The context is found by reflection, so callers pass no Context; if none is found,
            // nothing is built and later calls do nothing.
            val context = resolveApplicationContext()
                ?: run {
                    SeldaroLogger.e(tag, "no application context — cannot initialize")
                    onStateChange?.invoke("failed")
                    // Leaves only the runCatching block, so peerConnection and factory stay null.
                    return@runCatching
                }

            val initOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
            // Process-wide WebRTC setup that must come before the factory builder is used.
            PeerConnectionFactory.initialize(initOptions)

            // Kept in a field so close can dispose of it after the connection.
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory()

            // An empty list gives a configuration with no STUN or TURN servers.
            val rtcIceServers = iceServers.map { it.toNativeIceServer() }
            val rtcConfig = PeerConnection.RTCConfiguration(rtcIceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
                rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
                // With continual gathering, candidates can keep arriving through onIceCandidate
                // after the first gathering round has finished.
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                keyType = PeerConnection.KeyType.ECDSA
            }

            peerConnection = factory?.createPeerConnection(
                rtcConfig,
                object : PeerConnection.Observer {
                    override fun onSignalingChange(newState: PeerConnection.SignalingState) {}

                    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}

                    override fun onIceConnectionReceivingChange(receiving: Boolean) {}

                    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}

                    // The this@ qualifier selects the outer callback property rather than this
                    // override, which has the same name.
                    override fun onIceCandidate(candidate: IceCandidate) {
                        // trickle: serialize the candidate and hand it to the callback
                        this@MeshPeerConnection.onIceCandidate?.invoke(candidate.toJsonString())
                    }

                    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

                    override fun onAddStream(stream: MediaStream) {}

                    override fun onRemoveStream(stream: MediaStream) {}

                    // Only the answerer gets here; local = false makes attachDataChannel also fire
                    // onRemoteDataChannel.
                    override fun onDataChannel(dc: DataChannel) {
                        // remote opened a data channel — this is the callee side
                        attachDataChannel(dc, local = false)
                    }

                    override fun onRenegotiationNeeded() {}

                    override fun onAddTrack(
                        receiver: RtpReceiver,
                        streams: Array<out MediaStream>
                    ) {}

                    // For example, PeerConnectionState.CONNECTED becomes "connected" before it is
                    // passed on.
                    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                        val label = newState.name.lowercase()
                        onStateChange?.invoke(label)
                    }

                    override fun onTrack(transceiver: RtpTransceiver) {}
                }
            )
            // A null result is reported as "failed", while factory stays set until close disposes
            // of it.
            if (peerConnection == null) {
                SeldaroLogger.e(tag, "createPeerConnection returned null")
                onStateChange?.invoke("failed")
            }
        }.onFailure { t ->
            if (t is CancellationException) throw t
            SeldaroLogger.e(tag, "initialize failed: ${t.message}", t)
            onStateChange?.invoke("failed")
        }
    }

    // ------------------------------------------------------------------
    // SDP / ICE
    // ------------------------------------------------------------------

    /** Create an SDP offer and set it as local description. Returns the SDP string. */
    suspend fun createOffer(): String {
        // An empty string means there is no connection or the offer failed; no exception reaches
        // the caller apart from cancellation.
        val pc = peerConnection ?: return ""
        return runCatching {
            // awaitCreateAndSetLocal resumes with an empty description on failure, so this can
            // yield "" without throwing; orEmpty covers a null description.
            awaitCreateAndSetLocal(pc, isOffer = true).description.orEmpty()
        }.getOrElse { t ->
            if (t is CancellationException) throw t
            SeldaroLogger.e(tag, "createOffer failed: ${t.message}", t)
            ""
        }
    }

    /** Create an SDP answer and set it as local description. Returns the SDP string. */
    suspend fun createAnswer(remoteSdp: String): String {
        val pc = peerConnection ?: return ""
        return runCatching {
            // If a remote offer was provided, set it first.
            if (!remoteSdp.isBlank()) {
                val remote = SessionDescription(SessionDescription.Type.OFFER, remoteSdp)
                // awaitSetRemote returns normally even when the set fails, so a bad offer shows up
                // only as a failed, empty answer.
                awaitSetRemote(pc, remote)
            }
            awaitCreateAndSetLocal(pc, isOffer = false).description.orEmpty()
        }.getOrElse { t ->
            if (t is CancellationException) throw t
            SeldaroLogger.e(tag, "createAnswer failed: ${t.message}", t)
            ""
        }
    }

    /** Set a remote SDP description (offer or answer). */
    suspend fun setRemoteDescription(sdp: String, isOffer: Boolean) {
        val pc = peerConnection ?: return
        // A blank SDP is ignored without logging.
        if (sdp.isBlank()) return
        runCatching {
            val type = if (isOffer) SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
            val desc = SessionDescription(type, sdp)
            awaitSetRemote(pc, desc)
        }.getOrElse { t ->
            if (t is CancellationException) throw t
            SeldaroLogger.e(tag, "setRemoteDescription failed: ${t.message}", t)
        }
    }

    /** Add a remote ICE candidate from JSON string. */
    fun addIceCandidate(candidate: String) {
        val pc = peerConnection ?: return
        runCatching {
            // Malformed JSON, or JSON without a usable candidate, is dropped without an error
            // because the parser returns null.
            val iceCandidate = parseIceCandidateJson(candidate) ?: return@runCatching
            pc.addIceCandidate(iceCandidate)
        }.onFailure { t ->
            if (t is CancellationException) throw t
            SeldaroLogger.e(tag, "addIceCandidate failed: ${t.message}", t)
        }
    }

    // ------------------------------------------------------------------
    // DataChannel
    // ------------------------------------------------------------------

    val supportsDataChannel: Boolean = true

    /** Create a data channel (call this on the caller/offer side). */
    fun createDataChannel(label: String) {
        val pc = peerConnection ?: return
        runCatching {
            // Only ordering is set, so the library's defaults apply to retransmission and
            // lifetime.
            val init = DataChannel.Init().apply {
                ordered = true
            }
            // If this returns null, no channel is stored and onDataChannelOpen never fires for
            // this side.
            val dc = pc.createDataChannel(label, init)
            if (dc != null) {
                attachDataChannel(dc, local = true)
            }
        }.onFailure { t ->
            if (t is CancellationException) throw t
            SeldaroLogger.e(tag, "createDataChannel failed: ${t.message}", t)
        }
    }

    /** Send bytes over the data channel. Returns true if the send succeeded. */
    fun send(bytes: ByteArray): Boolean {
        // Returns false until a channel is attached on either side.
        val dc = dataChannel ?: return false
        return runCatching {
            // The true flag marks the buffer as binary; a false result from the library, such as
            // on a channel that is not open, is passed straight through.
            dc.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), true))
        }.getOrElse { t ->
            if (t is CancellationException) throw t
            SeldaroLogger.e(tag, "send failed: ${t.message}", t)
            false
        }
    }

    /** Buffered amount backpressure hint. */
    fun bufferedAmount(): Long {
        // Returns 0 when there is no channel, which looks the same as an empty send buffer.
        val dc = dataChannel ?: return 0L
        return dc.bufferedAmount()
    }

    // ------------------------------------------------------------------
    // Close
    // ------------------------------------------------------------------

    fun close() {
        // The channel is closed before it is disposed, and the connection before the factory that
        // created it; one throw skips the remaining steps and goes to the catch.
        try {
            dataChannel?.close()
            dataChannel?.unregisterObserver()
            dataChannel?.dispose()
            peerConnection?.close()
            peerConnection?.dispose()
            factory?.dispose()
        } catch (t: Throwable) {
            // close is not suspending, but cancellation is still rethrown here, as elsewhere in
            // the class.
            if (t is CancellationException) throw t
            SeldaroLogger.w(tag, "close swallowed: ${t.message}")
        } finally {
            // Clearing the fields makes later calls no-ops and stops a second close from disposing
            // the same objects again.
            dataChannel = null
            peerConnection = null
            factory = null
            onClosed?.invoke()
        }
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    private fun attachDataChannel(dc: DataChannel, local: Boolean) {
        // This replaces any earlier reference, so send and close act only on the newest channel.
        dataChannel = dc
        dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}

            override fun onStateChange() {
                // Only the OPEN state is forwarded; closing and closed states of the channel are
                // not reported here.
                val state = dc.state()
                if (state == DataChannel.State.OPEN) {
                    onDataChannelOpen?.invoke()
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                val data = buffer.data
                // remaining() bytes are copied from the buffer's current position into a new
                // array, so the callback does not hold on to the library's buffer.
                val bytes = ByteArray(data.remaining())
                data.get(bytes)
                onDataChannelMessage?.invoke(bytes)
            }
        })
        // If this is a remotely-created data channel (callee side), notify.
        if (!local) {
            // Runs before the open check below, so on the callee onRemoteDataChannel fires before
            // onDataChannelOpen.
            onRemoteDataChannel?.invoke()
        }
        // If already open, fire immediately.
        if (dc.state() == DataChannel.State.OPEN) {
            // Handles a channel that was already open before the observer was registered, whose
            // OPEN transition the observer would not see.
            onDataChannelOpen?.invoke()
        }
    }

    /**
     * Creates the description, then sets it as local inside the create-success handler, and
     * resumes only after both steps finish. Either failure resumes with an empty description of
     * the right type instead of throwing, and the isActive checks avoid resuming a cancelled
     * coroutine. Cancelling does not stop the WebRTC operation that is already running.
     */
    private suspend fun awaitCreateAndSetLocal(
        pc: PeerConnection,
        isOffer: Boolean
    ): SessionDescription = suspendCancellableCoroutine { cont ->
        val constraints = MediaConstraints()
        val observer = object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(sdp2: SessionDescription?) {}
                    override fun onSetSuccess() {
                        // Resumes with the description as it was created, which is the one that
                        // was just applied.
                        if (cont.isActive) cont.resume(sdp)
                    }
                    override fun onCreateFailure(error: String?) {}
                    override fun onSetFailure(error: String?) {
                        SeldaroLogger.e(tag, "setLocalDescription failed: $error")
                        // Keeps the created type but empties the SDP text, so callers receive ""
                        // through description.
                        if (cont.isActive) cont.resume(SessionDescription(sdp.type, ""))
                    }
                }, sdp)
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {
                SeldaroLogger.e(tag, "create${if (isOffer) "Offer" else "Answer"} failed: $error")
                if (cont.isActive) cont.resume(SessionDescription(
                    if (isOffer) SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER,
                    ""
                ))
            }
            override fun onSetFailure(error: String?) {}
        }
        if (isOffer) {
            pc.createOffer(observer, constraints)
        } else {
            pc.createAnswer(observer, constraints)
        }
    }

    /**
     * Resumes with Unit on both success and failure, so callers cannot tell whether the
     * description was applied; failures appear only in the log.
     */
    private suspend fun awaitSetRemote(pc: PeerConnection, desc: SessionDescription) =
        suspendCancellableCoroutine<Unit> { cont ->
            pc.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {}
                override fun onSetSuccess() {
                    if (cont.isActive) cont.resume(Unit)
                }
                override fun onCreateFailure(error: String?) {}
                override fun onSetFailure(error: String?) {
                    SeldaroLogger.e(tag, "setRemoteDescription failed: $error")
                    if (cont.isActive) cont.resume(Unit)
                }
            }, desc)
        }

    // ------------------------------------------------------------------
    // Conversion helpers
    // ------------------------------------------------------------------

    private fun IceServer.toNativeIceServer(): PeerConnection.IceServer {
        // urls comes from the IceServer as it is; username and password are set only when they are
        // non-null.
        val builder = PeerConnection.IceServer.builder(urls)
        if (username != null) builder.setUsername(username)
        if (credential != null) builder.setPassword(credential)
        return builder.createIceServer()
    }

    /** Minimal JSON serializer for ICE candidates. */
    private fun IceCandidate.toJsonString(): String {
        // Only double quotes are escaped. For sdpMid "0", index 0 and candidate text C, the output
        // is {"sdpMid":"0","sdpMLineIndex":0,"candidate":"C"}.
        val mid = sdpMid?.replace("\"", "\\\"") ?: ""
        val sdpStr = (sdp ?: "").replace("\"", "\\\"")
        return """{"sdpMid":"$mid","sdpMLineIndex":$sdpMLineIndex,"candidate":"$sdpStr"}"""
    }

    /** Minimal JSON parser for ICE candidate strings. */
    private fun parseIceCandidateJson(raw: String): IceCandidate? {
        return runCatching {
            // A missing sdpMid becomes "" and a missing index becomes 0, but a missing or blank
            // candidate makes the whole parse return null.
            val sdpMid = extractStringField(raw, "sdpMid") ?: ""
            val sdpMLineIndex = extractIntField(raw, "sdpMLineIndex") ?: 0
            // runCatching is inline, so this return null leaves parseIceCandidateJson itself and
            // not just the lambda.
            val candidate = extractStringField(raw, "candidate") ?: return null
            if (candidate.isBlank()) return null
            IceCandidate(sdpMid, sdpMLineIndex, candidate)
        }.getOrElse { t ->
            if (t is CancellationException) throw t
            SeldaroLogger.e(tag, "parseIceCandidateJson failed: ${t.message}", t)
            null
        }
    }

    /**
     * Finds the first occurrence of the quoted key, then the next colon, then the next two double
     * quotes, and returns the text between the quotes. For {"sdpMid":"0"} this gives 0. Only
     * escaped quotes are turned back into quotes.
     */
    private fun extractStringField(json: String, field: String): String? {
        val key = "\"$field\""
        val idx = json.indexOf(key)
        if (idx < 0) return null
        val colon = json.indexOf(':', idx + key.length)
        if (colon < 0) return null
        val quoteStart = json.indexOf('"', colon + 1)
        if (quoteStart < 0) return null
        val quoteEnd = json.indexOf('"', quoteStart + 1)
        if (quoteEnd < 0) return null
        return json.substring(quoteStart + 1, quoteEnd).replace("\\\"", "\"")
    }

    /**
     * Skips spaces and tabs after the colon, then takes the run of digits and minus signs. For
     * "sdpMLineIndex": 1} this gives 1. A lone "-" or a value that overflows Int returns null.
     */
    private fun extractIntField(json: String, field: String): Int? {
        val key = "\"$field\""
        val idx = json.indexOf(key)
        if (idx < 0) return null
        val colon = json.indexOf(':', idx + key.length)
        if (colon < 0) return null
        var i = colon + 1
        while (i < json.length && (json[i] == ' ' || json[i] == '\t')) i++
        val start = i
        while (i < json.length && (json[i].isDigit() || json[i] == '-')) i++
        if (i == start) return null
        return json.substring(start, i).toIntOrNull()
    }

    /** Resolve the application context via reflection. */
    private fun resolveApplicationContext(): Context? {
        return runCatching {
            val activityThread = Class.forName("android.app.ActivityThread")
            val method = activityThread.getMethod("currentApplication")
            val result = method.invoke(null)
            result as? Context
        }.getOrElse { t ->
            if (t is CancellationException) throw t
            SeldaroLogger.e(tag, "resolveApplicationContext failed: ${t.message}", t)
            null
        }
    }
}
