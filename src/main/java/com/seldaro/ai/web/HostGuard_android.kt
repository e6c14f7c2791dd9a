package com.seldaro.ai.web

import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Resolves the host and reports whether any of its addresses is private or local.
// A host that cannot be resolved here is reported as private.
internal suspend fun resolvesToPrivateAddress(host: String): Boolean = withContext(Dispatchers.IO) {
    try {
        // A single private address marks the whole host as private, even when its other records
        // are public.
        InetAddress.getAllByName(host).any { it.isPrivate() }
    } catch (_: UnknownHostException) {
        // An unresolvable or forbidden lookup counts as private, so such a host is never treated
        // as public.
        true
    } catch (_: SecurityException) {
        true
    }
}

private fun InetAddress.isPrivate(): Boolean {
    if (isLoopbackAddress) return true
    if (isSiteLocalAddress) return true
    if (isLinkLocalAddress) return true
    if (isAnyLocalAddress) return true
    if (isMulticastAddress) return true
    val bytes = address
    // Only 4-byte addresses are IPv4. IPv6 addresses skip the shared-space check.
    if (bytes.size == 4) {
        val first = bytes[0].toInt() and 0xFF
        val second = bytes[1].toInt() and 0xFF
        // Shared address space 100.64.0.0/10.
        if (first == 100 && second in 64..127) return true
    }
    // IPv6 unique local addresses fc00::/7.
    if (bytes.size == 16 && (bytes[0].toInt() and 0xFE) == 0xFC) return true
    return false
}
