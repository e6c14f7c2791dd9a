package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.CanonicalTool
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Per-server snapshots of remote tools, exposed as a [StateFlow]. [visibleTools] returns the
 * bounded set of tools currently worth offering.
 */
class McpToolCache(
    private val maxRemoteTools: Int = DEFAULT_MAX_REMOTE_TOOLS,
    private val degradedGraceMs: Long = DEFAULT_DEGRADED_GRACE_MS,
    private val nowMs: () -> Long
) {
    /**
     * Every change goes through update, which may rerun its lambda under contention, so each
     * lambda only computes the new map.
     */
    private val _snapshots = MutableStateFlow<Map<String, ServerToolSnapshot>>(emptyMap())
    val snapshots: StateFlow<Map<String, ServerToolSnapshot>> = _snapshots.asStateFlow()

    fun putConnected(
        serverId: String,
        namespace: String,
        tools: List<CanonicalTool>,
        surfaceFingerprint: String
    ) {
        _snapshots.update {
            it + (serverId to ServerToolSnapshot(serverId, namespace,
                McpServerStatus.Connected, tools, null, null, surfaceFingerprint))
        }
    }

    /**
     * Degraded does not drop tools immediately. The tools keep being offered until recovery or
     * grace expiry; the first degradation time is kept across repeated calls.
     */
    fun markDegraded(serverId: String, error: String) {
        // An unknown server id leaves the map unchanged; only a server with an existing snapshot
        // can become Degraded.
        _snapshots.update { current ->
            val prev = current[serverId] ?: return@update current
            current + (serverId to prev.copy(
                prev.serverId,
                prev.namespace,
                McpServerStatus.Degraded,
                prev.tools,
                prev.degradedSinceMs ?: nowMs(),
                error,
                prev.surfaceFingerprint
            ))
        }
    }

    fun markFailed(serverId: String, namespace: String, error: String) =
        _snapshots.update { current ->
            val prev = current[serverId]
            // Failed empties the tools but keeps the earlier namespace and first degradation time
            // when a snapshot exists; otherwise the given namespace and the current time are used.
            current + (serverId to ServerToolSnapshot(
                serverId, prev?.namespace ?: namespace, McpServerStatus.Failed,
                emptyList(),
                prev?.degradedSinceMs ?: nowMs(),
                error,
                prev?.surfaceFingerprint ?: ""
            ))
        }

    fun remove(serverId: String) = _snapshots.update { it - serverId }
    fun clear() { _snapshots.value = emptyMap() }

    /**
     * Returns the tools of Connected servers and of Degraded servers still inside their grace
     * period, Connected first, then by server id, capped at [maxRemoteTools].
     */
    fun visibleTools(): List<CanonicalTool> {
        val now = nowMs()
        val eligible = _snapshots.value.values.filter {
            when (it.status) {
                McpServerStatus.Connected -> true
                McpServerStatus.Failed -> false
                // The boundary is exclusive: degraded at 0 with the default grace, tools are
                // offered through 899,999 ms and hidden from 900,000.
                McpServerStatus.Degraded ->
                    it.degradedSinceMs != null && now - it.degradedSinceMs < degradedGraceMs
            }
        }.sortedWith(compareBy({ if (it.status == McpServerStatus.Connected) 0 else 1 }, { it.serverId }))

        // Initial capacity is capped at 64 so a large limit does not preallocate a large list.
        val out = ArrayList<CanonicalTool>(minOf(maxRemoteTools, 64))
        for (snapshot in eligible) {
            for (tool in snapshot.tools) {
                // The cap is checked before each add, so one server's tools may be cut partway,
                // and Connected servers, sorted first, use the budget first.
                if (out.size >= maxRemoteTools) return out
                out.add(tool)
            }
        }
        return out
    }

    companion object {
        const val DEFAULT_MAX_REMOTE_TOOLS = 128
        /**
         * 15 minutes: 15 × 60,000 = 900,000 ms.
         */
        const val DEFAULT_DEGRADED_GRACE_MS = 15 * 60_000L
    }
}
