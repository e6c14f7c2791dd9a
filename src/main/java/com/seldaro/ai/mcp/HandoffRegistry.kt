/*
 * Keeps short-lived handoff records in a StateFlow list: mint appends a new unclaimed record and
 * builds a session URI for it, claim marks one claimed, and peek reads one without changing it.
 * Every public call first drops stale records, with time taken from the injected nowMs clock, so
 * tests can pass a fixed clock.
 */
package com.seldaro.ai.mcp

import io.ktor.http.encodeURLParameter
import kotlin.time.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory handoff registry with a 15-minute TTL.
 *
 * Expired handoffs are pruned lazily on `mint`, `claim` and `peek`. Updates go
 * through a single [MutableStateFlow] using the compare-and-set idiom, so
 * concurrent `mint` / `claim` / prune never lose entries.
 */
class HandoffRegistry(
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {

    // The whole list is replaced on each change, so collectors of handoffs see full snapshots,
    // kept in mint order because mint appends at the end and map and filter keep order.
    private val _handoffs = MutableStateFlow<List<Handoff>>(emptyList())
    val handoffs: StateFlow<List<Handoff>> = _handoffs.asStateFlow()

    @OptIn(ExperimentalUuidApi::class)
    fun mint(fromClient: String, model: String, summary: String): HandoffMinted {
        pruneExpired()
        val id = Uuid.random().toString()
        val handoff = Handoff(
            id = id,
            fromClient = fromClient,
            model = model,
            summary = summary,
            createdAtMs = nowMs(),
            claimed = false,
        )
        _handoffs.update { it + handoff }
        // The id appears twice, as the path segment and as summary_id; only from and model go
        // through encodeURLParameter, while the id from Uuid.random is used as is.
        val uri = buildString {
            append("seldaro://session/")
            append(id)
            append("?from=")
            append(fromClient.encodeURLParameter())
            append("&model=")
            append(model.encodeURLParameter())
            append("&summary_id=")
            append(id)
        }
        return HandoffMinted(handoff = handoff, uri = uri)
    }

    fun claim(id: String): Handoff? {
        pruneExpired()
        val current = _handoffs.value.firstOrNull { it.id == id }
        if (current == null) return null
        // A repeat claim returns the already-claimed record instead of null, so callers do not
        // report it as missing.
        if (current.claimed) return current
        val claimed = current.copy(claimed = true)
        _handoffs.update { list ->
            list.map { if (it.id == id) claimed else it }
        }
        return claimed
    }

    fun peek(id: String): Handoff? {
        pruneExpired()
        return _handoffs.value.firstOrNull { it.id == id }
    }

    private fun pruneExpired() {
        // With nowMs() at 1,000,000 the cutoff is 100,000, since TTL_MS is 900,000, and a record
        // created at exactly 100,000 is kept because the test is >=.
        val cutoff = nowMs() - TTL_MS
        _handoffs.update { list -> list.filter { it.createdAtMs >= cutoff } }
    }

    private companion object {
        const val TTL_MS: Long = 15L * 60L * 1000L // 15 minutes
    }
}
