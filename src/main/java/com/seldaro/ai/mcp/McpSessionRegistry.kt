package com.seldaro.ai.mcp

import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Thread-safe in-memory registry of [McpSession]s. Observers can follow
 * [sessions] for live updates.
 *
 * - TTL eviction. Sessions inactive for longer than [idleTtlMillis] (default
 *   30 min) are reaped:
 *     - opportunistically on every [touch] call,
 *     - explicitly via [reap].
 *
 * - Per-client cap. A single `client_id` may hold up to [maxPerClient]
 *   simultaneous sessions; the least recently active ones are evicted first
 *   when exceeded.
 *
 * Time source is [Clock.System.now].
 */
class McpSessionRegistry(
    /** 30 minutes by default. */
    private val idleTtlMillis: Long = 1_800_000L,
    private val maxPerClient: Int = 8
) {
    private val mutex = Mutex()
    private val store = LinkedHashMap<String, McpSession>()
    private val _sessions = MutableStateFlow<List<McpSession>>(emptyList())
    val sessions: StateFlow<List<McpSession>> = _sessions.asStateFlow()

    /**
     * Mint or touch a session. Returns the canonical record. When [sessionId]
     * is `null` a fresh one is created. When given, it is touched if known and
     * owned by the same client.
     *
     * An unknown [sessionId] is adopted as the id of a new session only when
     * [adoptUnknownId] is set and the id passes [isAdoptableId]; otherwise a
     * fresh id is minted.
     */
    suspend fun touch(clientId: String, sessionId: String?, userAgent: String? = null, adoptUnknownId: Boolean = false): McpSession =
        mutex.withLock {
            val now = Clock.System.now()
            // Reaping first means an expired id counts as unknown here, so it is minted or adopted
            // anew rather than revived.
            reapInternal(now)
            val existing = if (sessionId != null) store[sessionId] else null
            val rec =
                if (existing != null && existing.clientId.equals(clientId.lowercase().take(64), ignoreCase = true)) {
                    existing.copy(lastActivityAt = now, requestCount = existing.requestCount + 1)
                } else if (existing == null && adoptUnknownId && sessionId != null && isAdoptableId(sessionId)) {
                    mintInternal(clientId, userAgent, now, id = sessionId)
                } else {
                    mintInternal(clientId, userAgent, now)
                }
            store[rec.id] = rec
            // This runs after insertion so the new record is counted; it carries the latest
            // timestamp, so older sessions are evicted first.
            enforcePerClientCapInternal(clientId)
            republish()
            rec
        }

    /** Accepts only 8..128 printable, non-space ASCII characters. */
    private fun isAdoptableId(id: String): Boolean =
        id.length in 8..128 && id.all { it.code in 0x21..0x7E }

    private fun mintInternal(clientId: String, userAgent: String?, now: Instant, id: String = Uuid.random().toString()): McpSession =
        McpSession(
            id = id,
            clientId = clientId.lowercase().take(64),
            userAgent = userAgent?.take(256),
            createdAt = now,
            lastActivityAt = now,
            requestCount = 1L
        )

    /**
     * Explicit logout. Returns `true` when the session existed and was
     * removed.
     */
    suspend fun revoke(sessionId: String): Boolean =
        mutex.withLock {
            val removed = store.remove(sessionId) != null
            if (removed) republish()
            removed
        }

    /** Revoke every session of a given `client_id`. Returns the number removed. */
    suspend fun revokeAllForClient(clientId: String): Int =
        mutex.withLock {
            val ids = store.values.filter { it.clientId.equals(clientId.lowercase().take(64), ignoreCase = true) }.map { it.id }
            ids.forEach { store.remove(it) }
            if (ids.isNotEmpty()) republish()
            ids.size
        }

    /**
     * Reads the last published snapshot without the mutex, so it may lag a mutation still in
     * progress.
     */
    fun peek(sessionId: String): McpSession? = _sessions.value.firstOrNull { it.id == sessionId }

    fun list(): List<McpSession> = _sessions.value

    /**
     * Reap idle sessions and republish the list. Safe to call from any
     * thread; the registry serialises mutations behind a mutex.
     */
    suspend fun reap() =
        mutex.withLock {
            reapInternal(Clock.System.now())
            republish()
        }

    private fun reapInternal(now: Instant) {
        // With now at 10,000,000 ms and the default TTL, the threshold is 8,200,000; a session
        // idle exactly 30 minutes survives.
        val threshold = now.toEpochMilliseconds() - idleTtlMillis
        val expired = store.entries.filter { it.value.lastActivityAt.toEpochMilliseconds() < threshold }.map { it.key }
        // Keys are gathered first because removing while iterating the entries would fail.
        expired.forEach(store::remove)
    }

    private fun enforcePerClientCapInternal(clientId: String) {
        val mine = store.values
            .filter { it.clientId.equals(clientId.lowercase().take(64), ignoreCase = true) }
            .sortedByDescending { it.lastActivityAt }
        if (mine.size > maxPerClient) {
            // With ten sessions and the default cap of 8, the two least recently active are
            // removed.
            mine.drop(maxPerClient).forEach { store.remove(it.id) }
        }
    }

    private fun republish() {
        _sessions.value = store.values.sortedByDescending { it.lastActivityAt }
    }
}
