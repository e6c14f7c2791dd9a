/*
 * Drives a single call session for a UI, exposing its state as StateFlows. Joining fetches ICE
 * servers, configures the client, creates a session through the network layer, starts the
 * orchestrator, joins and publishes an audio track. Leaving runs on a separate supervisor scope
 * behind a mutex and a flag, so teardown happens at most once per join. Remote tracks and
 * participants come straight from the orchestrator, while the other flows are written here. Each
 * join first waits for pending teardowns, and onCleared runs teardown before disposing the
 * orchestrator and cancelling the teardown scope.
 */
package com.seldaro.communication.call.viewModel

import com.seldaro.communication.call.client.CallClient
import com.seldaro.communication.call.client.CallConnectionState
import com.seldaro.communication.call.client.CallEvent
import com.seldaro.communication.call.client.LocalTrack
import com.seldaro.communication.call.client.RemoteTrack
import com.seldaro.communication.call.client.TrackKind
import com.seldaro.communication.call.network.CallNetwork
import com.seldaro.communication.call.orchestrator.CallOrchestrator
import com.seldaro.communication.call.webrtc.IceServerProvider
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Defaults use shared instances unless others are injected through the internal constructor; the
 * socket is only handed to the orchestrator.
 */
class InCallViewModel internal constructor(
    internal val callClient: CallClient = CallClient(),
    private val callNetwork: CallNetwork = CallNetwork.shared(),
    private val iceServerProvider: IceServerProvider = IceServerProvider.shared(),
    socket: CommunicationSocket = CommunicationSocket.shared(),
) : AppViewModel() {

    private val orchestrator = CallOrchestrator(callClient, socket)
    /**
     * SupervisorJob keeps one failed teardown from cancelling the others, and the logging handler
     * records uncaught errors instead of crashing.
     */
    private val teardownScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("InCallViewModel")
    )
    private val leaveMutex = Mutex()
    /**
     * Guarded by leaveMutex; set once teardown has run for the current call, so repeated leave
     * calls do nothing until join clears it.
     */
    private var leaveCompleted = false

    private val _connectionState = MutableStateFlow(CallConnectionState.NEW)
    val connectionState: StateFlow<CallConnectionState> = _connectionState.asStateFlow()
    /**
     * Getters read the orchestrator's flows on each access rather than copying them.
     */
    val remoteTracks: StateFlow<List<RemoteTrack>> get() = orchestrator.remoteTracks
    val participants: StateFlow<Set<String>> get() = orchestrator.participants

    internal val _localTracks = MutableStateFlow<List<LocalTrack>>(emptyList())
    val localTracks: StateFlow<List<LocalTrack>> = _localTracks.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()
    internal val _isVideoEnabled = MutableStateFlow(false)
    val isVideoEnabled: StateFlow<Boolean> = _isVideoEnabled.asStateFlow()

    private val _roomId = MutableStateFlow<String?>(null)
    val roomId: StateFlow<String?> = _roomId.asStateFlow()

    init {
        // Mirror transport lifecycle events into the public connection state
        scope.launch { callClient.events.collect { onCallEvent(it) } }
    }

    /**
     * Joined maps to CONNECTED and Left to CLOSED; an Error is only logged and leaves the
     * connection state unchanged.
     */
    internal fun onCallEvent(event: CallEvent) {
        when (event) {
            is CallEvent.ConnectionStateChanged -> _connectionState.value = event.state
            is CallEvent.Joined -> _connectionState.value = CallConnectionState.CONNECTED
            is CallEvent.Left -> _connectionState.value = CallConnectionState.CLOSED
            is CallEvent.Error -> SeldaroLogger.e("InCallViewModel", "call error ${event.code}: ${event.message}")
            // Participant and track events reach the UI through the orchestrator's flows.
            else -> {}
        }
    }

    fun join(roomId: String) {
        scope.launch {
            // Any teardown launched before this join finishes first, so it cannot close the new call.
            teardownScope.coroutineContext[Job]?.children?.toList()?.joinAll()
            // Clearing the flag lets a later leave tear down this new call.
            leaveMutex.withLock { leaveCompleted = false }
            _roomId.value = roomId
            _connectionState.value = CallConnectionState.CONNECTING
            try {
                val iceServers = iceServerProvider.fetch()
                callClient.configure(iceServers)
                // getOrNull turns a failed result into null, so the call reports FAILED and
                // returns before the orchestrator is started.
                val session = callNetwork.createSession(roomId).getOrNull()
                if (session == null) {
                    SeldaroLogger.e("InCallViewModel", "join: createSession failed for room=$roomId")
                    _connectionState.value = CallConnectionState.FAILED
                    return@launch
                }
                orchestrator.start()
                callClient.join(session.cloudflareSessionId)
                val audioTrack = callClient.publishTrack(TrackKind.AUDIO)
                // Applies any mute chosen before the track existed, since toggleMute only reaches
                // tracks already in the list.
                audioTrack.isMuted = _isMuted.value
                _localTracks.update { it + audioTrack }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e("InCallViewModel", "join failed: ${e.message}", e)
                _connectionState.value = CallConnectionState.FAILED
            }
        }
    }

    /**
     * Runs the teardown on [teardownScope] so it is not tied to the view model's own scope.
     */
    fun leave() {
        teardownScope.launch { performLeave() }
    }

    /**
     * NonCancellable lets the reset finish even if teardownScope is cancelled partway through.
     */
    private suspend fun performLeave() = withContext(NonCancellable) {
        leaveMutex.withLock {
            if (!leaveCompleted) {
                leaveCompleted = true
                try {
                    orchestrator.stop()
                    callClient.leave()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    SeldaroLogger.e("InCallViewModel", "leave failed: ${e.message}", e)
                } finally {
                    _localTracks.value = emptyList()
                    _isVideoEnabled.value = false
                    _connectionState.value = CallConnectionState.CLOSED
                    _roomId.value = null
                }
            }
        }
    }

    /**
     * Runs synchronously and changes only the audio tracks already published; an audio track
     * published later takes its state from the join path.
     */
    fun toggleMute() {
        val muted = !_isMuted.value
        _isMuted.value = muted
        _localTracks.value.filter { it.kind == TrackKind.AUDIO }.forEach { it.isMuted = muted }
    }

    fun toggleVideo() {
        // The target state is read when the method is called, not inside the coroutine.
        val wantEnabled = !_isVideoEnabled.value
        scope.launch {
            try {
                if (wantEnabled) {
                    val track = callClient.publishTrack(TrackKind.VIDEO)
                    _localTracks.update { it + track }
                    _isVideoEnabled.value = true
                } else {
                    // If any unpublish throws, the list and flag keep their old values and the
                    // error is only logged.
                    _localTracks.value.filter { it.kind == TrackKind.VIDEO }
                        .forEach { callClient.unpublishTrack(it) }
                    _localTracks.update { it.filter { t -> t.kind != TrackKind.VIDEO } }
                    _isVideoEnabled.value = false
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e("InCallViewModel", "toggleVideo failed: ${e.message}", e)
            }
        }
    }

    override fun onCleared() {
        // Teardown goes to teardownScope because the view model's own scope is being cleared. The
        // orchestrator is disposed only after performLeave returns or fails, and the scope is then
        // cancelled so nothing outlives the view model.
        teardownScope.launch {
            try {
                performLeave()
            } finally {
                orchestrator.dispose()
                teardownScope.cancel()
            }
        }
        super.onCleared()
    }
}
