package com.seldaro.ai.web

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.encodeURLParameter

/**
 * Fetches a public http(s) page and returns a clean, text-only result for the
 * LLM to read. Hardened against SSRF: refuses any URL whose host is — or
 * resolves to — a loopback, link-local, or RFC1918 private address, so the
 * agent can't be turned into a local-network scanner.
 *
 * - HTML is stripped to readable text: <script>/<style>/<nav>/<header>/<footer>/<aside>
 *   blocks are removed and entities decoded.
 * - Total output is capped (returned text is truncated to [maxChars]).
 *
 * No JSoup/Jsoup dependencies: the regex-based cleaner is good enough for an LLM
 * to extract content from typical news/doc pages.
 */
class PageFetcher(
    private val httpClient: HttpClient,
) {
    /**
     * @param url Absolute http(s) URL to fetch.
     * @param maxChars Hard cap on cleaned-text length.
     * @return "URL: ...\nStatus: ...\n\n<cleaned text>". Throws on blocked host,
     *         non-http(s) scheme, or transport failure.
     */
    suspend fun fetch(url: String, maxChars: Int = 50_000): String {
        require(url.startsWith("http://") || url.startsWith("https://")) {
            "page_fetch only supports http(s) URLs; got: $url"
        }
        val host = hostOf(url) ?: throw IllegalArgumentException("page_fetch: could not parse host from URL: $url")
        if (isBlockedHost(host)) {
            throw IllegalArgumentException("page_fetch: refusing to fetch private/loopback/link-local host: $host")
        }
        // Reject hosts whose DNS resolves to a private address.
        if (resolvesToPrivateAddress(host)) {
            throw IllegalArgumentException("page_fetch: host $host resolves to a private/loopback address")
        }

        val response: HttpResponse = httpClient.get(proxiedFetchUrl(url, url.encodeURLParameter())) {
            header(HttpHeaders.UserAgent, "Mozilla/5.0 (Macintosh; Intel Mac OS X 13_6) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.6 Safari/605.1.15")
            header(HttpHeaders.Accept, "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            header(HttpHeaders.AcceptLanguage, "en-US,en;q=0.9")
        }

        // Re-check the host the request finally landed on, after redirects.
        val finalHost = response.call.request.url.host
        if (isBlockedHost(finalHost)) {
            throw PageFetchException("page_fetch: redirect landed on blocked host: $finalHost")
        }
        if (resolvesToPrivateAddress(finalHost)) {
            throw PageFetchException("page_fetch: post-redirect host $finalHost resolves to a private/loopback address")
        }

        val status = response.status
        if (!status.isFetchable()) {
            throw PageFetchException("HTTP ${status.value} fetching $url")
        }

        // Defensive cap on the size we'll download before cleaning — 5 MB.
        val contentLength = response.contentLength()
        if (contentLength != null && contentLength > 5_000_000L) {
            throw PageFetchException("page_fetch: response too large (${contentLength} bytes) for $url")
        }

        val raw = response.bodyAsText().let { if (it.length > 5_000_000) it.substring(0, 5_000_000) else it }
        val cleaned = cleanHtml(raw)
        val final = if (cleaned.length > maxChars) cleaned.substring(0, maxChars) + "\n\n…[truncated to $maxChars chars]" else cleaned

        return "URL: $url\nStatus: ${status.value}\n\n$final"
    }

    /** Strip script/style/nav/etc blocks, decode entities, then apply the remaining cleanup passes. */
    internal fun cleanHtml(html: String): String {
        var s = html
        s = s.replace(Regex("<script\\b[^>]*>[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("<style\\b[^>]*>[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("<!--[\\s\\S]*?-->"), " ")
        s = s.replace(Regex("<nav\\b[^>]*>[\\s\\S]*?</nav>", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("<header\\b[^>]*>[\\s\\S]*?</header>", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("<footer\\b[^>]*>[\\s\\S]*?</footer>", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("<aside\\b[^>]*>[\\s\\S]*?</aside>", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("<[^>]+>"), " ")
        s = decodeHtmlEntities(s)
        s = s.replace(Regex("[ \\t\\x0B\\f\\r]+"), " ")
        s = s.replace(Regex("\\s*\\n\\s*\\n\\s*"), "\n\n")
        return s.trim()
    }

    private fun HttpStatusCode.isFetchable(): Boolean = value in 200..299

    internal fun hostOf(rawUrl: String): String? {
        // Cheap parse — Ktor doesn't expose it without instantiating a request builder,
        // and we need this before opening any socket.
        val afterScheme = rawUrl.substringAfter("://", missingDelimiterValue = "")
        if (afterScheme.isEmpty()) return null
        val authority = afterScheme.substringBefore('/').substringBefore('?').substringBefore('#')
        val hostPort = authority.substringAfterLast('@')
        val host = if (hostPort.startsWith("[")) {
            // IPv6 literal in brackets.
            hostPort.substringAfter('[').substringBefore(']')
        } else {
            hostPort.substringBefore(':')
        }
        return host.lowercase().ifBlank { null }
    }

    /** True when the host is a local name or a loopback, private or otherwise reserved address. */
    internal fun isBlockedHost(rawHost: String): Boolean {
        val h = rawHost.lowercase().trim().trimEnd('.')
        if (h.isEmpty()) return true

        // Loopback / localhost names.
        if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local") || h.endsWith(".internal")) return true
        if (h == "broadcasthost") return true

        // IPv6 unspecified / loopback.
        if (h == "::" || h == "::1") return true

        // IPv4-mapped IPv6 (::ffff:a.b.c.d or ::ffff:XXXX:XXXX) is judged by its embedded IPv4 address.
        if (h.startsWith("::ffff:")) {
            val tail = h.removePrefix("::ffff:")
            val groups = tail.split(':')
            if (groups.size == 2) {
                val hi = groups[0].toIntOrNull(16) ?: return true
                val lo = groups[1].toIntOrNull(16) ?: return true
                if (hi !in 0..0xFFFF || lo !in 0..0xFFFF) return true
                return isBlockedHost("${hi shr 8}.${hi and 0xFF}.${lo shr 8}.${lo and 0xFF}")
            }
            return isBlockedHost(tail)
        }
        // IPv6 unique-local (fc00::/7), link-local (fe80::/10) and multicast (ff00::/8) literals.
        if (':' in h && IPV6_RESERVED_PREFIX.containsMatchIn(h)) return true

        // IPv4 literal?
        val parts = h.split('.')
        // Shorthand numeric forms (e.g. a single decimal or hex integer) also address IPv4 hosts.
        if (parts.size in 1..3 && parts.all { isNumericIpv4Part(it) }) return true
        if (parts.size == 4) {
            // Octal (leading zero) and hex octets are read differently by different resolvers.
            if (parts.all { isNumericIpv4Part(it) } && parts.any { (it.length > 1 && it.startsWith("0")) }) return true
            val octets = parts.map { it.toIntOrNull() ?: return false }
            if (octets.any { it !in 0..255 }) return true
            if (octets[0] == 0) return true                                     // 0.0.0.0/8
            if (octets[0] == 127) return true                                   // loopback
            if (octets[0] == 10) return true                                    // RFC1918
            if (octets[0] == 172 && octets[1] in 16..31) return true            // RFC1918
            if (octets[0] == 192 && octets[1] == 168) return true               // RFC1918
            if (octets[0] == 169 && octets[1] == 254) return true               // link-local (AWS metadata)
            if (octets[0] == 100 && octets[1] in 64..127) return true           // CGNAT 100.64/10
            if (octets[0] >= 224) return true                                   // multicast / reserved
            return false
        }

        // Other hostnames are left to the DNS checks in fetch().
        return false
    }

    private val IPV6_RESERVED_PREFIX = Regex("^(?:f[cd]|fe[89ab]|ff)")

    private fun isNumericIpv4Part(part: String): Boolean {
        if (part.isEmpty()) return false
        if (part.startsWith("0x")) return part.length > 2 && part.substring(2).all { it in '0'..'9' || it in 'a'..'f' }
        return part.all { it in '0'..'9' }
    }
}
