package com.seldaro.mesh

import com.seldaro.core.feature.call.model.IceServer

/**
 * Supplies WebRTC ICE server configs for mesh data-channel connections. Injected by the host.
 */
fun interface MeshIceProvider {
    suspend fun iceServers(): List<IceServer>

    companion object {
        /** Plain STUN-only fallback servers. */
        val STUN_FALLBACK: List<IceServer> = listOf(
            IceServer(listOf("stun:stun.cloudflare.com:3478")),
            IceServer(listOf("stun:stun.l.google.com:19302")),
        )

        /** Returns [STUN_FALLBACK] unconditionally. */
        fun stunOnly(): MeshIceProvider = MeshIceProvider { STUN_FALLBACK }

        /** Wraps an already-fetched static list (falls back to [STUN_FALLBACK] if empty). */
        fun of(servers: List<IceServer>): MeshIceProvider = MeshIceProvider {
            // An empty list yields STUN_FALLBACK, so callers always get at least one server; a
            // non-empty list is returned exactly as given.
            if (servers.isEmpty()) STUN_FALLBACK else servers
        }
    }
}
