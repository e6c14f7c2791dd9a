package com.seldaro.communication.participant.directory

import com.seldaro.core.feature.chat.conversation.network.ChatParticipantProfile
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform

/**
 * Shared cache of chat participant profiles.
 *
 * Callers [resolve] the ids they need; entries within the freshness window
 * are not fetched again. A missing resolver route arms a
 * [ROUTE_MISSING_BACKOFF_MILLIS] backoff; failed fetches reuse the ordinary
 * freshness window. Each resolution round captures its entry generation
 * before the awaited fetch and applies its result only if the generation is
 * unchanged, so a [reset] mid-fetch does not repopulate the cache with the
 * previous identities.
 */
class ChatParticipantDirectory(
    private val network: ChatParticipantNetwork,
    private val nowMillis: () -> Long,
) {
    private class Entry(
        val profile: ChatParticipantProfile?,
        val fetchedAtMillis: Long,
    )

    private val lock = Any()
    private val entries = HashMap<String, Entry>()
    private var generation: Long = 0
    /**
     * Long.MIN_VALUE means no backoff is active, because every clock reading is at least this
     * value.
     */
    private var routeMissingUntilMillis: Long = Long.MIN_VALUE
    private val fetchMutex = Mutex()
    private val _profiles = MutableStateFlow<Map<String, ChatParticipantProfile>>(emptyMap())
    val profiles: StateFlow<Map<String, ChatParticipantProfile>> = _profiles.asStateFlow()

    constructor() : this(
        network = ChatParticipantNetwork(),
        nowMillis = { Clock.System.now().toEpochMilliseconds() },
    )

    /**
     * Ensure [ids] are resolved — fetching only the identities not freshly
     * known — and return the known profiles among them. The whole
     * fetch-record step is serialized by a mutex.
     */
    suspend fun resolve(ids: Collection<String>): Map<String, ChatParticipantProfile> {
        // Ids are trimmed, blanks dropped and duplicates removed, so an all-blank input returns
        // emptyMap without taking the mutex.
        val requested = ids.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (requested.isEmpty()) return emptyMap()

        fetchMutex.withLock {
            val snapshotGeneration: Long
            val due: List<String>
            synchronized(lock) {
                snapshotGeneration = generation
                val now = nowMillis()
                due =
                    if (now < routeMissingUntilMillis) {
                        emptyList()
                    } else {
                        requested.filter { id ->
                            isDue(entries[id], now)
                        }
                    }
            }

            // For example, 450 due ids are sent as 200, 200 and 50. A rejected round or a missing
            // route skips the remaining batches.
            due.chunked(MAX_BATCH).forEach { batch ->
                if (!record(batch, network.fetch(batch), snapshotGeneration)) return@withLock
            }
        }

        // This reads after the mutex is released, so it may include entries recorded by later
        // rounds.
        synchronized(lock) {
            return requested.mapNotNull { id -> entries[id]?.profile?.let { id to it } }.toMap()
        }
    }

    /** Overlay a presence frame onto a resolved profile; unknown ids ignored. */
    fun applyPresence(
        userId: String,
        isOnline: Boolean,
        lastSeen: Long,
    ) {
        val changed =
            synchronized(lock) {
                val entry = entries[userId]
                val profile = entry?.profile
                // Ids resolved to nothing are ignored as well.
                if (entry == null || profile == null) return@synchronized false

                // The old fetch time is kept, so a presence frame never delays the next refetch.
                entries[userId] =
                    Entry(
                        profile =
                            profile.copy(
                                isOnline = isOnline,
                                // `lastSeen` only ever moves forward.
                                lastSeen = maxOf(profile.lastSeen, lastSeen),
                            ),
                        fetchedAtMillis = entry.fetchedAtMillis,
                    )
                true
            }
        // The flow is updated only after the lock is released.
        if (changed) publish()
    }

    /** Forget every identity. */
    fun reset() {
        synchronized(lock) {
            entries.clear()
            generation += 1
            routeMissingUntilMillis = Long.MIN_VALUE
        }
        _profiles.value = emptyMap()
    }

    /**
     * The comparison uses >=, so an entry fetched at 1_000 is due again at exactly 31_000.
     */
    private fun isDue(
        entry: Entry?,
        now: Long,
    ): Boolean = entry == null || now - entry.fetchedAtMillis >= TTL_MILLIS

    /** Returns `false` when the generation guard rejected the round or the route is missing. */
    private fun record(
        batch: List<String>,
        answer: ParticipantsAnswer,
        snapshotGeneration: Long,
    ): Boolean {
        var recorded = false
        synchronized(lock) {
            // A reset since the snapshot discards this answer, but publish below still runs.
            if (generation != snapshotGeneration) return@synchronized false
            recorded = true
            val now = nowMillis()
            when (answer) {
                is ParticipantsAnswer.Profiles -> {
                    val byId =
                        answer.profiles
                            .filter { it.userId in batch }
                            .associateBy { it.userId }
                    // A successful answer is authoritative for the batch: ids
                    // the server omitted are recorded as resolved-to-nothing.
                    batch.forEach { id ->
                        entries[id] = Entry(profile = byId[id], fetchedAtMillis = now)
                    }
                }
                ParticipantsAnswer.RouteMissing -> {
                    // The backoff is 300_000 ms from now. It applies to all ids, not just this
                    // batch.
                    routeMissingUntilMillis = now + ROUTE_MISSING_BACKOFF_MILLIS
                    recorded = false
                }
                // The previous profile is kept, but its timestamp is renewed, so a retry waits a
                // full TTL.
                ParticipantsAnswer.Failed -> {
                    batch.forEach { id ->
                        entries[id] = Entry(profile = entries[id]?.profile, fetchedAtMillis = now)
                    }
                }
            }
        }
        publish()
        return recorded
    }

    private fun publish() {
        val snapshot =
            synchronized(lock) {
                entries.mapNotNull { (id, entry) -> entry.profile?.let { id to it } }.toMap()
            }
        _profiles.value = snapshot
    }

    companion object {
        /** Freshness window. */
        const val TTL_MILLIS: Long = 30_000L

        /** Largest batch of ids sent per fetch. */
        const val MAX_BATCH: Int = 200

        /** Backoff after the participants route is reported missing. */
        const val ROUTE_MISSING_BACKOFF_MILLIS: Long = 5 * 60_000L

        fun shared(): ChatParticipantDirectory = KoinPlatform.getKoin().get<ChatParticipantDirectory>()
    }
}
