/*
 * Declares the search-and-fetch contract that the research pipeline calls, together with
 * normalizeUrl, the key used to de-duplicate and look up results.
 */
package com.seldaro.ai.web

interface WebSearchService {
    suspend fun search(query: String, maxResults: Int = 8): List<SearchResult>

    suspend fun fetch(url: String, maxChars: Int = 50000): String
}

// Drops scheme, fragment, "www." and a trailing slash; the host part is lowercased.
fun normalizeUrl(raw: String): String {
    var s = raw.trim().substringBefore('#')
    val scheme = s.indexOf("://")
    if (scheme >= 0) s = s.substring(scheme + 3)
    val slash = s.indexOf('/')
    val q = s.indexOf('?')
    // The host ends at the first '/' or '?', whichever comes first, and only the host is
    // lowercased. "Example.com?q=1" gives "example.com?q=1".
    val end = when {
        slash < 0 && q < 0 -> s.length
        slash < 0 -> q
        q < 0 -> slash
        else -> minOf(slash, q)
    }
    var host = s.substring(0, end).lowercase().removePrefix("www.")
    var path = s.substring(end)
    if (path.endsWith("/")) path = path.dropLast(1)
    return host + path
}
