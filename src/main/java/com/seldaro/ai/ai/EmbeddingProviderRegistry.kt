package com.seldaro.ai.ai

import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tracks the active embedding provider, re-probing availability when the
 * cached choice is stale.
 */
class EmbeddingProviderRegistry(
    private val providers: List<EmbeddingProvider>,
    /** Whether embeddings are enabled at all. False = always returns null. */
    val supported: Boolean = true,
) {
    /**
     * These fields are only read and written while holding mutex.
     */
    private var cachedAtMs: Long = 0
    private var cachedProvider: EmbeddingProvider? = null
    private var probedOnce = false

    private val _status = MutableStateFlow(EmbeddingStatus())
    val status: StateFlow<EmbeddingStatus> = _status.asStateFlow()

    private val mutex = Mutex()

    /** Returns the best-available provider, refreshing the availability cache if stale. */
    suspend fun active(forceRefresh: Boolean = false): EmbeddingProvider? {
        if (!supported) return null
        // The probe runs under the lock, so callers arriving at the same time wait and reuse one
        // result instead of probing together.
        return mutex.withLock {
            val now = Clock.System.now().toEpochMilliseconds()
            // probedOnce forces the first probe no matter the clock. A null result is cached too,
            // for 30 s.
            val needRefresh = !probedOnce || forceRefresh || (now - cachedAtMs) >= CACHE_TTL_MS
            if (needRefresh) {
                var chosen: EmbeddingProvider? = null
                // The first available provider in list order wins, so list order sets priority.
                for (p in providers) {
                    // An availability check that throws counts as unavailable.
                    val available = runCatching { p.isAvailable() }.getOrDefault(false)
                    if (available) { chosen = p; break }
                }
                cachedProvider = chosen
                cachedAtMs = now
                probedOnce = true
                // copy keeps the chunk counts set by reportRunCounts.
                _status.value = _status.value.copy(
                    providerId = chosen?.id,
                    available = chosen != null,
                )
                chosen
            } else {
                cachedProvider
            }
        }
    }

    /** Records embedded and pending chunk counts in the status. */
    fun reportRunCounts(embedded: Long, pending: Long) {
        // Keeps providerId and available as they are.
        _status.value = _status.value.copy(
            embeddedChunks = embedded,
            pendingChunks = pending,
        )
    }

    private companion object {
        const val CACHE_TTL_MS = 30_000L
    }
}
