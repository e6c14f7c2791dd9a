/*
 * Classifies URL hosts for manifest checks: parseHttpUrl splits an http(s) URL into an https flag,
 * a host and an optional port, and isLoopback tells whether a host names this device.
 */
package com.seldaro.ai.mcp.outbound

/**
 * `localhost`, `::1`, and any host starting with `127.`.
 */
internal fun isLoopback(host: String): Boolean {
    // Brackets are stripped so an IPv6 literal such as "[::1]" compares as "::1".
    val h = host.lowercase().trim('[', ']')
    return h == "localhost" ||
        h == "::1" ||
        h == "" ||
        h.startsWith("127.")
}

/**
 * Splits an http(s) URL into (is https, host, port), or null if it is not one.
 */
internal fun parseHttpUrl(url: String): Triple<Boolean, String, Int?>? {
    val https = when {
        url.startsWith("https://", ignoreCase = true) -> true
        url.startsWith("http://", ignoreCase = true) -> false
        else -> return null
    }
    val rest = url.substringAfter("://", "").ifEmpty { return null }
    val authority = rest.substringBefore('/').substringBefore('?').substringAfterLast('@')
    if (authority.isEmpty()) return null

    val host: String
    val port: Int?
    when {
        authority.startsWith("[") -> {
            val close = authority.indexOf(']')
            if (close < 0) return null
            host = authority.substring(0, close + 1)
            // The bracketed host keeps its brackets, and a non-numeric port becomes null instead
            // of failing.
            port = authority.substring(close + 1).removePrefix(":").ifEmpty { null }?.toIntOrNull()
        }

        // An authority with more than one colon and no brackets is treated as a bare host with no
        // port.
        authority.count { it == ':' } == 1 -> {
            host = authority.substringBefore(':')
            port = authority.substringAfter(':').ifEmpty { null }?.toIntOrNull()
        }

        else -> {
            host = authority
            port = null
        }
    }
    if (host.isEmpty()) return null
    return Triple(https, host, port)
}
