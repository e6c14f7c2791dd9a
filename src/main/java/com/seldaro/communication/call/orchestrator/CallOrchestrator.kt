package com.seldaro.communication.call.orchestrator

import com.seldaro.communication.call.client.CallClient
import com.seldaro.communication.call.client.RemoteTrack
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinator between the room events re-emitted by [CommunicationSocket]
 * and the media layer's [CallClient].
 *
 * It maintains a small room roster (joined participants + published
 * tracks), and whenever a track-published event arrives it asks
 * [CallClient] to subscribe, exposing accumulated subscriptions as
 * [remoteTracks].
 *
 * Threading model: every socket event is funneled through a single drain
 * [Channel] consumed by one coroutine in this class's [scope], so
 * cross-event mutation is always serialized. The [mutex] additionally
 * guards the roster maps, which [stop] also clears from its own coroutine.
 */
internal class CallOrchestrator(
    private val callClient: CallClient,
    private val socket: CommunicationSocket,
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("CallOrchestrator"),
    ),
) {
    private val _remoteTracks = MutableStateFlow<List<RemoteTrack>>(emptyList())
    /**
     * The accumulated set of remote tracks this orchestrator has
     * successfully subscribed to. A track only appears here after a
     * track-published event + a successful [CallClient.subscribeTrack].
     */
    val remoteTracks: StateFlow<List<RemoteTrack>> = _remoteTracks.asStateFlow()

    private val _participants = MutableStateFlow<Set<String>>(emptySet())
    /** Participant ids currently believed to be in the call/room. */
    val participants: StateFlow<Set<String>> = _participants.asStateFlow()

    // participantId → remoteSessionId, and trackId → participantId.
    // Guarded by [mutex].
    private val participantSessions = mutableMapOf<String, String>()
    private val trackOwners = mutableMapOf<String, String>()
    private val mutex = Mutex()

    // Serializes every CommunicationSocket event callback onto a single
    // consumer coroutine — see the class KDoc threading note. We hold a
    // reference so [stop] can close it.
    private var roomEvents = Channel<RoomEvent>(Channel.UNLIMITED)
    private var consumerJob: Job? = null
    private var clearJob: Job? = null

    fun start() {
        // A closed Channel cannot be reopened, so each start() makes a new one. The callbacks
        // below capture this local rather than the field, so a lambda left over from an earlier
        // start() only reaches its own closed channel.
        val channel = Channel<RoomEvent>(Channel.UNLIMITED)
        roomEvents = channel

        // One consumer per channel. Handlers run one after another in arrival order, so a Left
        // queued after a TrackPublished is always applied after it.
        val pendingClear = clearJob
        consumerJob = scope.launch {
            pendingClear?.join()
            for (event in channel) {
                when (event) {
                    is RoomEvent.Joined -> onParticipantJoined(event.participantId, event.remoteSessionId)
                    is RoomEvent.Left -> onParticipantLeft(event.participantId)
                    is RoomEvent.TrackPublished ->
                        onTrackPublished(event.participantId, event.remoteSessionId, event.trackId)
                    is RoomEvent.TrackUnpublished -> onTrackUnpublished(event.trackId)
                }
            }
        }

        // Wire the socket event-member callbacks to push into the
        // drain channel. trySend on an unbounded channel never blocks and
        // only fails if the channel has been closed (i.e. the consumer
        // already shut down via stop()) — safe to ignore then.
        val onJoined: (String, String, String) -> Unit = { _, participantId, remoteSessionId ->
            channel.trySend(RoomEvent.Joined(participantId, remoteSessionId))
        }
        val onLeft: (String, String) -> Unit = { _, participantId ->
            channel.trySend(RoomEvent.Left(participantId))
        }
        val onPublished: (String, String, String, String, String) -> Unit =
            { _, participantId, remoteSessionId, trackId, _ ->
                channel.trySend(RoomEvent.TrackPublished(participantId, remoteSessionId, trackId))
            }
        val onUnpublished: (String, String, String) -> Unit = { _, _, trackId ->
            channel.trySend(RoomEvent.TrackUnpublished(trackId))
        }

        // Kept so stop() can compare by identity and detach only these exact instances.
        installedOnJoined = onJoined
        installedOnLeft = onLeft
        installedOnPublished = onPublished
        installedOnUnpublished = onUnpublished

        socket.onCallParticipantJoined = onJoined
        socket.onCallParticipantLeft = onLeft
        socket.onCallTrackPublished = onPublished
        socket.onCallTrackUnpublished = onUnpublished
    }

    // The exact lambda instances we registered, so stop() can detach only
    // ours (and never clobber a reference someone else set after us).
    private var installedOnJoined: ((String, String, String) -> Unit)? = null
    private var installedOnLeft: ((String, String) -> Unit)? = null
    private var installedOnPublished: ((String, String, String, String, String) -> Unit)? = null
    private var installedOnUnpublished: ((String, String, String) -> Unit)? = null

    /**
     * Stops consuming events and clears the accumulated roster/tracks.
     * [start] may be called again afterwards to re-create the consumer
     * with a fresh [roomEvents] channel.
     */
    fun stop() {
        // === compares lambda identity. If another owner replaced the callback after start(),
        // theirs is left in place.
        if (socket.onCallParticipantJoined === installedOnJoined) socket.onCallParticipantJoined = null
        if (socket.onCallParticipantLeft === installedOnLeft) socket.onCallParticipantLeft = null
        if (socket.onCallTrackPublished === installedOnPublished) socket.onCallTrackPublished = null
        if (socket.onCallTrackUnpublished === installedOnUnpublished) socket.onCallTrackUnpublished = null
        installedOnJoined = null
        installedOnLeft = null
        installedOnPublished = null
        installedOnUnpublished = null

        // Closing makes later trySend calls fail and their events are dropped. The consumer is
        // cancelled, and the roster is cleared only after it has finished.
        roomEvents.close()
        val oldConsumer = consumerJob
        oldConsumer?.cancel()
        consumerJob = null
        val previousClear = clearJob
        clearJob = scope.launch {
            previousClear?.join()
            oldConsumer?.join()
            mutex.withLock {
                participantSessions.clear()
                trackOwners.clear()
            }
            _participants.value = emptySet()
            _remoteTracks.value = emptyList()
        }
    }

    /**
     * Cancels the orchestrator's coroutine scope. After [dispose] the
     * instance MUST NOT be reused (the scope can't be revived); create a
     * fresh [CallOrchestrator] if needed.
     */
    fun dispose() {
        stop()
        scope.cancel()
    }

    // ── Internal handlers (each runs serialized on [consumerJob]) ─────────

    private suspend fun onParticipantJoined(participantId: String, remoteSessionId: String) {
        mutex.withLock {
            // An empty session id never overwrites a known one. The participant is still added to
            // the roster below.
            if (remoteSessionId.isNotEmpty()) participantSessions[participantId] = remoteSessionId
        }
        _participants.update { it + participantId }
    }

    private suspend fun onParticipantLeft(participantId: String) {
        // Track ids are gathered and removed under the same lock, so the returned list matches
        // exactly what was dropped from trackOwners.
        val droppedTrackIds = mutex.withLock {
            participantSessions.remove(participantId)
            val ids = trackOwners.filterValues { it == participantId }.keys.toList()
            ids.forEach { trackOwners.remove(it) }
            ids
        }
        _participants.update { it - participantId }
        if (droppedTrackIds.isNotEmpty()) {
            _remoteTracks.update { current -> current.filterNot { it.id in droppedTrackIds } }
        }
    }

    private suspend fun onTrackPublished(participantId: String, remoteSessionId: String, trackId: String) {
        // Resolves the session to subscribe on. A non-empty id is recorded and used. An empty one
        // falls back to the last known id, e.g. Joined("p1","s9") followed by
        // TrackPublished("p1","","t3") subscribes t3 on "s9".
        val sessionId = mutex.withLock {
            if (remoteSessionId.isNotEmpty()) {
                participantSessions[participantId] = remoteSessionId
                remoteSessionId
            } else participantSessions[participantId].orEmpty()
        }
        // Without a session id the track is skipped, not queued. Only a later publish event that
        // can resolve a session will subscribe it.
        if (sessionId.isEmpty()) {
            SeldaroLogger.w(TAG, "track $trackId from $participantId has no known session id; cannot subscribe yet")
            return
        }
        try {
            // Called outside the mutex, so a slow subscribe does not hold the roster lock while
            // stop() clears it.
            val track = callClient.subscribeTrack(sessionId, trackId)
            // The owner is recorded only after a successful subscribe, so a failed attempt leaves
            // no entry for Left to clean up.
            mutex.withLock { trackOwners[trackId] = participantId }
            // A re-published track with an id already present is not added twice.
            _remoteTracks.update { current ->
                if (current.any { it.id == track.id }) current else current + track
            }
        } catch (ce: CancellationException) {
            // Never swallow cancellation — rethrow so the consumer coroutine
            // can unwind instead of looping.
            throw ce
        } catch (t: Throwable) {
            // Other failures are logged and swallowed, so one bad subscribe does not end the
            // consumer loop.
            SeldaroLogger.e(TAG, "subscribe failed for track $trackId: ${t.message}", t)
        }
    }

    private suspend fun onTrackUnpublished(trackId: String) {
        // Removing an unknown trackId is a no-op for both the map and the list.
        mutex.withLock { trackOwners.remove(trackId) }
        _remoteTracks.update { current -> current.filterNot { it.id == trackId } }
    }

    /** Internal queue entries funneled from the socket callbacks. */
    private sealed interface RoomEvent {
        data class Joined(val participantId: String, val remoteSessionId: String) : RoomEvent
        data class Left(val participantId: String) : RoomEvent
        data class TrackPublished(val participantId: String, val remoteSessionId: String, val trackId: String) : RoomEvent
        data class TrackUnpublished(val trackId: String) : RoomEvent
    }

    private companion object {
        const val TAG = "CallOrchestrator"
    }
}
