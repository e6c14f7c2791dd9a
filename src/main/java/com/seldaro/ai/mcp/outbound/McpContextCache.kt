package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.mcp.ContextPrompt
import com.seldaro.ai.mcp.ContextResource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Per-server registry of what each connection has declared, plus the function that
 * collapses it into the list actually offered to the model. Thread-safe (single
 * CAS'd StateFlow); the clock is injected via [nowMs].
 *
 * Eviction rules:
 *  - `Failed`: never served.
 *  - `Degraded`: retained for [degradedGraceMs]; after that it is silently evicted from
 *    the visible set. Re-[putConnected] restores it.
 *  - `Connected`: always served.
 *  - Entries are ordered by `(status rank, serverId)` — Connected before Degraded — and
 *    the merged list is cut off at the aggregate caps.
 */
public class McpContextCache(
    private val maxRemoteResources: Int = DEFAULT_MAX_REMOTE_RESOURCES,
    private val maxRemotePrompts: Int = DEFAULT_MAX_REMOTE_PROMPTS,
    private val degradedGraceMs: Long = 15 * 60 * 1_000L,
    private val nowMs: () -> Long,
) {

    private val _snapshots = MutableStateFlow(emptyMap<String, ServerContextSnapshot>())
    public val snapshots: StateFlow<Map<String, ServerContextSnapshot>> = _snapshots.asStateFlow()

    /** Record [serverId] as connected with the given resources and prompts. */
    public fun putConnected(
        serverId: String,
        namespace: String,
        resources: List<ContextResource>,
        prompts: List<ContextPrompt>,
    ) = _snapshots.update {
        // The snapshot is replaced whole, clearing degradedSinceMs, so a later degradation starts
        // a fresh grace period.
        it + (serverId to ServerContextSnapshot(
            serverId = serverId,
            namespace = namespace,
            status = McpServerStatus.Connected,
            resources = resources,
            prompts = prompts,
            degradedSinceMs = null,
        ))
    }

    /** Transition to [McpServerStatus.Degraded], stamping the first degradation time. */
    public fun markDegraded(serverId: String) = _snapshots.update {
        // Unknown ids are left as is; marking never creates an entry.
        val cur = it[serverId] ?: return@update it
        // An existing stamp is kept, so repeated calls don't extend the grace period.
        it + (serverId to cur.copy(
            status = McpServerStatus.Degraded,
            degradedSinceMs = cur.degradedSinceMs ?: nowMs(),
        ))
    }

    /** Transition to [McpServerStatus.Failed]; cached context is dropped. */
    public fun markFailed(serverId: String) = _snapshots.update {
        val cur = it[serverId] ?: return@update it
        it + (serverId to cur.copy(
            status = McpServerStatus.Failed,
            resources = emptyList(),
            prompts = emptyList(),
        ))
    }

    /** Drop everything known about [serverId]. */
    public fun remove(serverId: String) = _snapshots.update { it - serverId }

    /** Clear the whole registry. */
    public fun clear() { _snapshots.value = emptyMap() }

    /** Merged, capped resource list — applies degraded-grace eviction then the budget. */
    public fun visibleResources(): List<ContextResource> =
        drain(maxRemoteResources) { it.resources }

    /** Merged, capped prompt list — applies degraded-grace eviction then the budget. */
    public fun visiblePrompts(): List<ContextPrompt> =
        drain(maxRemotePrompts) { it.prompts }

    private fun <T> drain(budget: Int, select: (ServerContextSnapshot) -> List<T>): List<T> {
        // The clock is read once, so all entries are judged at one instant.
        val now = nowMs()
        // Sorting by serverId within a rank makes the cut-off deterministic.
        val eligible = _snapshots.value.values.filter { snap ->
            when (snap.status) {
                McpServerStatus.Connected -> true
                McpServerStatus.Degraded ->
                    snap.degradedSinceMs?.let { now - it < degradedGraceMs } ?: false
                McpServerStatus.Failed -> false
            }
        }.sortedWith(compareBy({ if (it.status == McpServerStatus.Connected) 0 else 1 }, { it.serverId }))

        val out = ArrayList<T>()
        for (snap in eligible) {
            for (item in select(snap)) {
                // The budget is checked before each add, so a budget of zero or less yields an
                // empty list and the last server reached may be cut partway. With 512 slots, 500
                // items from A and 20 from B, all of A and B's first 12 are returned.
                if (out.size >= budget) return out
                out.add(item)
            }
        }
        return out
    }

    public companion object {
        /** Default aggregate cap across all servers' resources. */
        public const val DEFAULT_MAX_REMOTE_RESOURCES: Int = 512

        /** Default aggregate cap across all servers' prompts. */
        public const val DEFAULT_MAX_REMOTE_PROMPTS: Int = 128
    }
}
