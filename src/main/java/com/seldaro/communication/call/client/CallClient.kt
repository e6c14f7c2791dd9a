/*
 * Runs one WebRTC peer connection for a call and trades SDP with CallNetwork over it. configure
 * builds the EGL context, the factory and the peer connection from the ICE servers, and join
 * records the session id. publishTrack and subscribeTrack then add tracks to that single
 * connection. Results reach callers through the events flow: failures arrive as CallEvent.Error,
 * remote tracks found by the peer observer as RemoteTrackPublished, and connection states as
 * CallConnectionState. Every method shares peerConnection, peerConnectionFactory, eglBase,
 * appContext and _sessionId, so calls must run in the order configure, join, then publish or
 * subscribe; leave frees the native objects and sets these fields back to null.
 */
package com.seldaro.communication.call.client

import android.content.Context
import com.seldaro.communication.call.network.CallNetwork
import com.seldaro.core.feature.call.model.IceServer
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.webrtc.AudioSource
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Android call client backed by a WebRTC [PeerConnectionFactory] and [CallNetwork].
 *
 * Negotiation flow:
 *  - `publishTrack(kind)`  -> local offer -> `CallNetwork.publishTrack` -> setRemoteDescription(answer)
 *  - `subscribeTrack`      -> `CallNetwork.subscribeTrack` -> remote offer / local answer -> `renegotiate`
 *  - `leave`               -> `stopTrack` per local track
 *
 *  - The peer connection uses unified-plan SDP semantics.
 *  - Cancellation in publish/subscribe is rethrown without emitting an error event.
 *  - Capture resources are disposed when publishing fails.
 */
class CallClient {

    /**
     * Log tag passed to every SeldaroLogger call in this class.
     */
    private val tag = "CallClient"

    /**
     * With no replay, a collector sees only events emitted after it starts, and an event emitted
     * with no collectors is lost. The 64 extra slots let the non-suspending tryEmit calls in
     * configure and the peer observer succeed while collectors lag. Once the buffer is full,
     * tryEmit returns false and the event is dropped.
     */
    private val _events =
        MutableSharedFlow<CallEvent>(replay = 0, extraBufferCapacity = 64)

    /**
     * Resolved on first use, so CallNetwork.shared() is not touched until a publish, subscribe,
     * renegotiate or stop call needs it.
     */
    private val callNetwork: CallNetwork by lazy { CallNetwork.shared() }

    /**
     * Read-only view of _events, so callers can collect but not emit.
     */
    val events: SharedFlow<CallEvent> get() = _events.asSharedFlow()

    /**
     * Set by join and cleared by leave. publishTrack and subscribeTrack require a non-null value,
     * and the stop calls send it to CallNetwork.
     */
    private var _sessionId: String? = null
    val sessionId: String? get() = _sessionId
    /**
     * True from a successful join until leave; join sets the id only when configure produced a
     * peer connection.
     */
    val isJoined: Boolean get() = _sessionId != null

    // WebRTC native state
    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * Non-null only after configure got a connection from the factory. It acts as the "already
     * configured" flag in configure and as the precondition checked by join, publishTrack and
     * subscribeTrack.
     */
    private var peerConnection: PeerConnection? = null
    /**
     * Shared EGL context used by the codec factories, the capture SurfaceTextureHelper and the
     * local and remote tracks handed to callers.
     */
    private var eglBase: EglBase? = null
    /**
     * Application context saved by configure; buildVideoMedia needs it for the camera enumerator
     * and to initialize the capturer.
     */
    private var appContext: Context? = null

    /** Tracks we opened (for `leave` cleanup). */
    private val localTracks = CopyOnWriteArrayList<LocalTrack>()
    /**
     * Remote track ids already announced. The set's add returns false for a repeat, so onTrack and
     * onAddTrack firing for the same track give one event.
     */
    private val seenRemoteTracks: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Counter shared by the audio and video builders. It counts per CallClient instance, and its
     * next value is appended to each generated track name.
     */
    private val trackSeq = AtomicLong(0)

    // MARK: - Configuration ----------------------------------------------

    fun configure(iceServers: List<IceServer>) {
        // A second configure call returns here, so the ICE servers cannot change until leave has
        // cleared the connection.
        if (peerConnection != null) {
            SeldaroLogger.w(tag, "configure: already configured, ignoring")
            return
        }
        try {
            val ctx = resolveApplicationContext()
            if (ctx == null) {
                SeldaroLogger.e(tag, "configure: unable to resolve application context")
                _events.tryEmit(
                    CallEvent.Error(
                        code = "no_context",
                        message = "Android application context unavailable",
                    ),
                )
                return
            }
            // Stored before the factory is built, because buildVideoMedia reads it later to start
            // the camera.
            appContext = ctx

            // The companion guard makes PeerConnectionFactory.initialize run at most once per
            // process, even across several CallClient instances.
            ensureFactoryInitialized(ctx)

            // Releases any factory and EGL context left from an earlier attempt that failed after
            // building them, such as when createPeerConnection returned null. That failure leaves
            // peerConnection null, so the early return above does not stop a retry from reaching
            // this point.
            peerConnectionFactory?.dispose()
            peerConnectionFactory = null
            eglBase?.release()
            eglBase = null
            val egl = EglBase.create()
            eglBase = egl

            // The encoder and decoder factories are both built on the EGL context created just
            // above.
            val factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(
                    DefaultVideoEncoderFactory(
                        egl.eglBaseContext,
                        /* enableIntelVp8Encoder = */ true,
                        /* enableH264HighProfile = */ true,
                    ),
                )
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
                .createPeerConnectionFactory()
            peerConnectionFactory = factory

            // Each IceServer goes through toNative, which copies a username or credential only
            // when it is present.
            val rtcIceServers = iceServers.map { it.toNative() }
            // Unified plan gives each track its own transceiver and mid, and subscribeTrack relies
            // on that to find newly added receivers. Max-bundle with required RTCP mux keeps all
            // media on one transport.
            val rtcConfig = PeerConnection.RTCConfiguration(rtcIceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
                rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
                continualGatheringPolicy =
                    PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                keyType = PeerConnection.KeyType.ECDSA
            }

            // The observer is the only path by which connection-state changes and remote tracks
            // reach the events flow.
            val pc = factory.createPeerConnection(rtcConfig, peerObserver())
            if (pc == null) {
                SeldaroLogger.e(tag, "configure: createPeerConnection returned null")
                _events.tryEmit(
                    CallEvent.Error(
                        code = "pc_null",
                        message = "createPeerConnection returned null",
                    ),
                )
                return
            }
            peerConnection = pc

            SeldaroLogger.d(tag, "configured (iceServers=${iceServers.size})")
        } catch (t: Throwable) {
            // Cancellation is rethrown. Any other failure becomes a configure_failed event and
            // configure returns normally, so callers learn of it only from events or from
            // isJoined-style checks failing later.
            if (t is CancellationException) throw t
            SeldaroLogger.e(tag, "configure failed: ${t.message}", t)
            _events.tryEmit(
                CallEvent.Error(
                    code = "configure_failed",
                    message = t.message ?: "configure failed",
                ),
            )
        }
    }

    // MARK: - lifecycle ---------------------------------------------------

    suspend fun join(sessionId: String) {
        if (peerConnection == null) {
            SeldaroLogger.e(tag, "join before configure")
            _events.emit(
                CallEvent.Error(code = "not_configured", message = "join before configure"),
            )
            return
        }
        // join makes no network call; it only records the id and announces it.
        _sessionId = sessionId
        SeldaroLogger.d(tag, "join($sessionId)")
        // Uses the suspending emit, unlike configure's tryEmit, so it waits for buffer space
        // rather than dropping the event.
        _events.emit(CallEvent.Joined(sessionId = sessionId))
    }

    /**
     * First builds the capture media and adds a send-only transceiver. It then creates and sets a
     * local offer, sends it through CallNetwork.publishTrack, applies the returned answer and
     * records the LocalTrack. If a later step fails after the media exists, the transceiver is
     * rolled back and the media disposed before the exception is rethrown.
     */
    suspend fun publishTrack(kind: TrackKind): LocalTrack {
        val pc = peerConnection ?: throw IllegalStateException("publishTrack before configure")
        val factory =
            peerConnectionFactory ?: throw IllegalStateException("publishTrack before configure")
        val sid = _sessionId ?: throw IllegalStateException("publishTrack before join")

        // A media failure is reported as capture_failed and rethrown. Nothing has been added to
        // the peer connection yet, and buildVideoMedia has already disposed any partial capture
        // resources.
        val media = try {
            when (kind) {
                TrackKind.AUDIO -> buildAudioMedia(factory)
                // SCREEN goes through the same camera capture path as VIDEO.
                TrackKind.VIDEO,
                TrackKind.SCREEN -> buildVideoMedia(factory)
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e(tag, "publishTrack($kind): media init failed: ${t.message}", t)
            _events.emit(
                CallEvent.Error(code = "capture_failed", message = t.message ?: "media init failed"),
            )
            throw t
        }

        // Declared outside the try so the catch blocks roll back only when addTransceiver was
        // reached.
        var transceiver: RtpTransceiver? = null
        return try {
            transceiver = pc.addTransceiver(
                media.track,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY),
            )
            // Resumes only after the offer has been both created and applied locally. The
            // connection then stays in HAVE_LOCAL_OFFER until the answer is set, which is the
            // state rollbackPublish checks for.
            val offerSdp = awaitCreateAndSetLocal(pc, isOffer = true)
            // getOrThrow turns a failed Result into an exception, which the catch blocks below
            // handle.
            val answer = callNetwork.publishTrack(
                sid,
                offerSdp,
                kindWire(kind),
                media.trackName,
            ).getOrThrow()
            awaitSetRemote(pc, SessionDescription(SessionDescription.Type.ANSWER, answer.sdp))

            // A blank trackId from the server falls back to the local name, for example
            // "seldaro-audio-3".
            val remoteTrackId = answer.trackId.ifBlank { media.trackName }
            // From here the LocalTrack owns the track, sources, capturer and helper;
            // unpublishTrack and leave release them through stopAndDispose.
            val local = LocalTrack(
                id = remoteTrackId,
                kind = kind,
                mediaTrack = media.track,
                audioSource = media.audioSource,
                videoSource = media.videoSource,
                videoCapturer = media.capturer,
                surfaceTextureHelper = media.surfaceHelper,
                eglBaseContext = eglBase?.eglBaseContext,
            )
            localTracks.add(local)
            SeldaroLogger.d(tag, "publishTrack($kind) -> ${local.id}")
            local
        } catch (ce: CancellationException) {
            // Cancelled mid-flight: release native resources but DO NOT emit.
            transceiver?.let { rollbackPublish(pc, it) }
            disposeWebRtcMedia(
                capturer = media.capturer,
                surfaceHelper = media.surfaceHelper,
                track = media.track,
                videoSource = media.videoSource,
                audioSource = media.audioSource,
            )
            throw ce
        } catch (t: Throwable) {
            // Same cleanup as the cancellation path, plus a publish_failed event. A capture
            // failure was already reported as capture_failed and never reaches this block.
            transceiver?.let { rollbackPublish(pc, it) }
            disposeWebRtcMedia(
                capturer = media.capturer,
                surfaceHelper = media.surfaceHelper,
                track = media.track,
                videoSource = media.videoSource,
                audioSource = media.audioSource,
            )
            SeldaroLogger.e(tag, "publishTrack($kind) failed: ${t.message}", t)
            _events.emit(
                CallEvent.Error(code = "publish_failed", message = t.message ?: "publishTrack failed"),
            )
            throw t
        }
    }

    /**
     * Here the server sends the offer, so the client applies it as the remote description, creates
     * the answer and returns that answer through renegotiate.
     */
    suspend fun subscribeTrack(remoteSessionId: String, trackId: String): RemoteTrack {
        val pc = peerConnection ?: throw IllegalStateException("subscribeTrack before configure")
        val sid = _sessionId ?: throw IllegalStateException("subscribeTrack before join")
        try {
            val offer = callNetwork.subscribeTrack(sid, remoteSessionId, trackId, "").getOrThrow()
            // Collects the mids that exist before the offer is applied. For example, if the known
            // mids are {"0","1"} and the offer adds "2", only the transceiver with mid "2" is
            // examined below.
            val knownMIDs = pc.transceivers.mapNotNull { it.mid?.takeIf(String::isNotEmpty) }.toSet()

            awaitSetRemote(pc, SessionDescription(SessionDescription.Type.OFFER, offer.sdp))

            // Takes the first new transceiver whose receiver carries a video track. If there is
            // none, remoteVideo stays null and the track is reported as audio.
            val remoteVideo = pc.transceivers.asSequence()
                .filter { it.mid != null && it.mid.isNotEmpty() && it.mid !in knownMIDs }
                .mapNotNull { it.receiver?.track() as? VideoTrack }
                .firstOrNull()

            // The answer must be created after setRemote, because createAnswer needs a pending
            // remote offer.
            val answerSdp = awaitCreateAndSetLocal(pc, isOffer = false)
            callNetwork.renegotiate(sid, answerSdp).getOrThrow()

            SeldaroLogger.d(tag, "subscribeTrack($remoteSessionId, $trackId) negotiated")

            // The kind depends only on whether a new video receiver was found, not on anything in
            // the server reply.
            return RemoteTrack(
                id = trackId,
                kind = if (remoteVideo != null) TrackKind.VIDEO else TrackKind.AUDIO,
                participantId = remoteSessionId,
                videoTrack = remoteVideo,
                eglBaseContext = eglBase?.eglBaseContext,
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "subscribeTrack($remoteSessionId, $trackId) failed: ${t.message}", t)
            _events.emit(
                CallEvent.Error(code = "subscribe_failed", message = t.message ?: "subscribeTrack failed"),
            )
            throw t
        }
    }

    /**
     * Releases the local media before telling the server, so the capture is freed even if
     * stopTrack fails. Errors other than cancellation are only logged; they are neither rethrown
     * nor emitted.
     */
    suspend fun unpublishTrack(track: LocalTrack) {
        try {
            track.stopAndDispose()
            localTracks.remove(track)
            // When there is no session, the server call is skipped.
            _sessionId?.let { callNetwork.stopTrack(it, track.id) }
            SeldaroLogger.d(tag, "unpublishTrack(${track.id})")
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "unpublishTrack(${track.id}) failed: ${t.message}", t)
        }
    }

    /**
     * Forgets the id, so a later remote track carrying the same id would be announced again. The
     * transceiver for the track is left on the peer connection.
     */
    suspend fun unsubscribeTrack(track: RemoteTrack) {
        try {
            seenRemoteTracks.remove(track.id)
            _sessionId?.let { callNetwork.stopTrack(it, track.id) }
            SeldaroLogger.d(tag, "unsubscribeTrack(${track.id})")
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "unsubscribeTrack(${track.id}) failed: ${t.message}", t)
        }
    }

    suspend fun leave() {
        // Idempotent — calling leave twice is a no-op.
        if (peerConnection == null && peerConnectionFactory == null && eglBase == null) return

        // Saved before the finally block clears _sessionId, so the per-track stop calls and the
        // Left event still carry the id.
        val sidSnapshot = _sessionId
        try {
            // Loops over a copy, and stopLocalTrack swallows per-track failures, so one failing
            // track does not stop the others from being released.
            for (track in localTracks.toList()) {
                stopLocalTrack(track, sidSnapshot)
            }
            localTracks.clear()
            seenRemoteTracks.clear()

            // close ends the connection before dispose frees it, and the factory is disposed only
            // after the connection it created.
            peerConnection?.close()
            peerConnection?.dispose()
            peerConnectionFactory?.dispose()
            eglBase?.release()
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.w(tag, "leave: teardown swallowed: ${t.message}")
        } finally {
            // Runs even when teardown threw, so the fields are always reset and Left is always
            // emitted with reason USER. A later configure then finds peerConnection null and
            // builds everything again.
            peerConnection = null
            peerConnectionFactory = null
            eglBase = null
            appContext = null
            _sessionId = null

            _events.emit(CallEvent.Left(sessionId = sidSnapshot.orEmpty(), reason = LeaveReason.USER))
            SeldaroLogger.d(tag, "leave")
        }
    }

    /**
     * Used only by leave. Failures become warnings, while cancellation propagates and stops the
     * rest of the loop in leave.
     */
    private suspend fun stopLocalTrack(local: LocalTrack, sid: String?) {
        try {
            local.stopAndDispose()
            sid?.let { callNetwork.stopTrack(it, local.id) }
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.w(tag, "leave: stopping ${local.id} failed: ${t.message}")
        }
    }

    // MARK: - Media -------------------------------------------------------

    private class NativeMedia(
        val track: MediaStreamTrack,
        val trackName: String,
        val audioSource: AudioSource? = null,
        val videoSource: VideoSource? = null,
        val capturer: VideoCapturer? = null,
        val surfaceHelper: SurfaceTextureHelper? = null,
    )

    /**
     * Audio needs no capturer or context, so only the source and track are returned; the source is
     * created with empty MediaConstraints.
     */
    private fun buildAudioMedia(factory: PeerConnectionFactory): NativeMedia {
        /**
         * One counter serves all kinds, so names never repeat within the process, for example
         * "seldaro-audio-1" followed by "seldaro-video-2".
         */
        val name = "seldaro-audio-${trackSeq.incrementAndGet()}"
        val source = factory.createAudioSource(MediaConstraints())
        val track = factory.createAudioTrack(name, source).apply { setEnabled(true) }
        return NativeMedia(track = track, trackName = name, audioSource = source)
    }

    /**
     * Starts camera capture at once, at 1280x720 and 30 fps, before the track is attached to any
     * transceiver. Resources created before a failure are disposed here, so callers only clean up
     * a fully built NativeMedia.
     */
    private fun buildVideoMedia(factory: PeerConnectionFactory): NativeMedia {
        val ctx = appContext
            ?: throw IllegalStateException("video capture before configure")
        val egl = eglBase
            ?: throw IllegalStateException("video capture before configure")
        val name = "seldaro-video-${trackSeq.incrementAndGet()}"

        // Prefer the front camera, otherwise fall back to the first device.
        val enumerator = Camera2Enumerator(ctx)
        // An empty device list makes this throw, and publishTrack reports that as capture_failed.
        val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: throw IllegalStateException("no camera available")

        var capturer: VideoCapturer? = null
        var helper: SurfaceTextureHelper? = null
        var videoSource: VideoSource? = null
        try {
            // Created with no camera event handler.
            capturer = enumerator.createCapturer(deviceName, null)

            // The helper runs on its own named thread using the shared EGL context, and the
            // capturer delivers frames into the source's capturerObserver.
            helper = SurfaceTextureHelper.create("SeldaroCaptureThread", egl.eglBaseContext)
            // The capturer's isScreencast flag decides which kind of video source is created.
            val source = factory.createVideoSource(capturer.isScreencast)
            videoSource = source
            capturer.initialize(helper, ctx, source.capturerObserver)
            capturer.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)

            val track = factory.createVideoTrack(name, source).apply { setEnabled(true) }
            return NativeMedia(
                track = track,
                trackName = name,
                videoSource = source,
                capturer = capturer,
                surfaceHelper = helper,
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            // Passes only the capture pieces created so far; the audio parts never exist on this
            // path, so they are null.
            disposeWebRtcMedia(capturer, helper, null, videoSource, null)
            throw t
        }
    }

    // MARK: - Peer observer ----------------------------------------------

    private fun peerObserver(): PeerConnection.Observer = object : PeerConnection.Observer {
        // Every WebRTC connection state is mapped and forwarded. tryEmit is used because observer
        // callbacks cannot suspend.
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            val mapped = mapConnectionState(newState)
            SeldaroLogger.d(tag, "connection state: $mapped")
            _events.tryEmit(CallEvent.ConnectionStateChanged(mapped))
        }

        // Both onTrack and onAddTrack route here, and the dedup set in emitRemoteTrack keeps one
        // event per track id.
        override fun onTrack(transceiver: RtpTransceiver) {
            emitRemoteTrack(transceiver.receiver?.track())
        }

        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
            emitRemoteTrack(receiver.track())
        }

        // The remaining callbacks are ignored, so this class does not act on local ICE candidates,
        // renegotiation requests or data channels.
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onIceCandidate(candidate: IceCandidate) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) = Unit
        override fun onRenegotiationNeeded() = Unit

        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
        override fun onDataChannel(dataChannel: DataChannel) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
    }

    /**
     * Drops null tracks, blank ids and ids already seen. A missing kind string falls back to
     * "audio", and mapTrackKind maps any value other than "video" to AUDIO.
     */
    private fun emitRemoteTrack(track: MediaStreamTrack?) {
        val t = track ?: return
        val trackId = t.id().orEmpty()
        if (trackId.isBlank() || !seenRemoteTracks.add(trackId)) return
        val kindNative = t.kind() ?: "audio"
        SeldaroLogger.d(tag, "remote track received: $trackId ($kindNative)")
        _events.tryEmit(
            CallEvent.RemoteTrackPublished(
                trackId = trackId,
                participantId = "",
                kind = mapTrackKind(kindNative),
            ),
        )
    }

    /**
     * Undoes a failed publish: it rolls back a pending local offer, then stops the transceiver.
     * Errors are only logged, so publishTrack always goes on to dispose the media.
     */
    private fun rollbackPublish(pc: PeerConnection, transceiver: RtpTransceiver) {
        try {
            // The rollback description is sent only while a local offer is pending; in any other
            // state only the transceiver is stopped.
            if (pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                pc.setLocalDescription(object : SdpObserver {
                    override fun onSetSuccess() = Unit
                    override fun onSetFailure(error: String?) {
                        SeldaroLogger.w(tag, "publish rollback failed: $error")
                    }
                    override fun onCreateSuccess(sdp: SessionDescription?) = Unit
                    override fun onCreateFailure(error: String?) = Unit
                }, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
            }
            transceiver.stop()
        } catch (t: Throwable) {
            SeldaroLogger.w(tag, "publish rollback failed: ${t.message}")
        }
    }

    // MARK: - SDP helpers -------------------------------------------------

    private suspend fun awaitCreateAndSetLocal(
        pc: PeerConnection,
        isOffer: Boolean,
    ): String = suspendCancellableCoroutine { cont ->
        val constraints = MediaConstraints()
        // Chains creation and setLocalDescription. The coroutine resumes with the SDP text only
        // after both succeed, and a failure in either step resumes with an IllegalStateException
        // that names the step.
        val createObs = object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                pc.setLocalDescription(object : SdpObserver {
                    override fun onSetSuccess() {
                        // The isActive check keeps a cancelled continuation from being resumed; a
                        // null description text yields an empty string.
                        if (cont.isActive) cont.resume(desc.description ?: "")
                    }
                    override fun onSetFailure(error: String?) {
                        if (cont.isActive) cont.resumeWithException(
                            IllegalStateException("setLocalDescription failed: $error"),
                        )
                    }
                    override fun onCreateSuccess(sdp: SessionDescription?) = Unit
                    override fun onCreateFailure(error: String?) = Unit
                }, desc)
            }
            override fun onCreateFailure(error: String?) {
                if (cont.isActive) cont.resumeWithException(
                    IllegalStateException("create${if (isOffer) "Offer" else "Answer"} failed: $error"),
                )
            }
            override fun onSetSuccess() = Unit
            override fun onSetFailure(error: String?) = Unit
        }
        // Offers and answers both use empty MediaConstraints.
        if (isOffer) pc.createOffer(createObs, constraints) else pc.createAnswer(createObs, constraints)
    }

    /**
     * Turns setRemoteDescription into a suspend call. Cancelling only stops the wait, because no
     * cancellation handler is installed for the native call.
     */
    private suspend fun awaitSetRemote(pc: PeerConnection, description: SessionDescription) {
        suspendCancellableCoroutine<Unit> { cont ->
            pc.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() {
                    if (cont.isActive) cont.resume(Unit)
                }

                override fun onSetFailure(error: String?) {
                    if (cont.isActive) cont.resumeWithException(
                        IllegalStateException("setRemoteDescription failed: $error"),
                    )
                }

                override fun onCreateSuccess(sdp: SessionDescription?) = Unit
                override fun onCreateFailure(error: String?) = Unit
            }, description)
        }
    }

    // MARK: - Mappers -----------------------------------------------------

    private fun kindWire(kind: TrackKind): String = when (kind) {
        // SCREEN is sent to the server as "video", matching its camera capture path.
        TrackKind.VIDEO, TrackKind.SCREEN -> "video"
        TrackKind.AUDIO -> "audio"
    }

    /**
     * Any string other than "video", including an unknown kind, maps to AUDIO.
     */
    private fun mapTrackKind(kind: String): TrackKind = when (kind) {
        "video" -> TrackKind.VIDEO
        else -> TrackKind.AUDIO
    }

    /**
     * The mapping is one to one, and the when covers every WebRTC connection state.
     */
    private fun mapConnectionState(state: PeerConnection.PeerConnectionState): CallConnectionState =
        when (state) {
            PeerConnection.PeerConnectionState.NEW -> CallConnectionState.NEW
            PeerConnection.PeerConnectionState.CONNECTING -> CallConnectionState.CONNECTING
            PeerConnection.PeerConnectionState.CONNECTED -> CallConnectionState.CONNECTED
            PeerConnection.PeerConnectionState.DISCONNECTED -> CallConnectionState.DISCONNECTED
            PeerConnection.PeerConnectionState.FAILED -> CallConnectionState.FAILED
            PeerConnection.PeerConnectionState.CLOSED -> CallConnectionState.CLOSED
        }

    /**
     * Builds from the URL list. Username and password are set only when present, so servers
     * without credentials keep the builder defaults.
     */
    private fun IceServer.toNative(): PeerConnection.IceServer {
        val b = PeerConnection.IceServer.builder(urls)
        username?.let { b.setUsername(it) }
        credential?.let { b.setPassword(it) }
        return b.createIceServer()
    }

    // MARK: - Context / factory -------------------------------------------

    private fun resolveApplicationContext(): Context? {
        // Uses reflection to load android.app.ActivityThread and call its static
        // currentApplication. Any failure, or a result that is not a Context, yields null, and
        // configure then reports no_context.
        return try {
            val activityThread = Class.forName("android.app.ActivityThread")
            val currentApplication = activityThread.getMethod("currentApplication")
            val value = currentApplication.invoke(null)
            value as? Context
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e(tag, "resolveApplicationContext failed: ${t.message}", t)
            null
        }
    }

    companion object {
        /**
         * Requested capture size and frame rate passed to startCapture in buildVideoMedia.
         */
        private const val CAPTURE_WIDTH = 1280
        private const val CAPTURE_HEIGHT = 720
        private const val CAPTURE_FPS = 30

        /**
         * Volatile so that the unlocked fast-path read sees a write made inside the lock by
         * another thread.
         */
        @Volatile
        private var factoryGloballyInitialized = false
        private val factoryInitLock = Any()

        /**
         * Uses double-checked locking. The first check skips the lock once setup is done, and the
         * second, inside the lock, stops two threads that both passed the first check from both
         * initializing. The flag is set only after initialize returns, so if initialize throws,
         * the next call tries again.
         */
        private fun ensureFactoryInitialized(context: Context) {
            if (factoryGloballyInitialized) return
            synchronized(factoryInitLock) {
                if (factoryGloballyInitialized) return
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions(),
                )
                factoryGloballyInitialized = true
            }
        }
    }
}
