package com.seldaro.ai.web

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLParameter
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Key-less web search against DuckDuckGo's HTML endpoint.
 *
 * Tries the full HTML page first (`html.duckduckgo.com/html/`). When that page
 * yields no parseable results, it falls back to the lite endpoint
 * (`lite.duckduckgo.com/lite/`).
 *
 * No API key — the open DuckDuckGo HTML endpoint, requested with a browser
 * User-Agent. If both endpoints come up empty, an empty list is returned.
 */
class DuckDuckGoSearch(private val httpClient: HttpClient) {

    suspend fun search(query: String, maxResults: Int = 8): List<SearchResult> {
        // `urlParam` is the percent-encoded query; it is also handed to the proxy helper.
        val urlParam = query.encodeURLParameter()
        // Each request goes through `proxiedSearchUrl`; the lite endpoint is only
        // tried when the HTML page gives no results.
        val results = run {
            val html = ddgGet(proxiedSearchUrl("https://html.duckduckgo.com/html/?q=" + urlParam, urlParam))
            val parsed = parseSerp(html, maxResults)
            // The lite endpoint is tried only when the full page parses to nothing. A page with
            // fewer than maxResults results is returned as is, with no top-up.
            parsed.ifEmpty {
                val lite = ddgGet(proxiedSearchUrl("https://lite.duckduckgo.com/lite/?q=" + urlParam, urlParam, true))
                parseLite(lite, maxResults)
            }
        }
        return results
    }

    private suspend fun ddgGet(url: String): String = httpClient.get {
        url(url)
        header(
            HttpHeaders.UserAgent,
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 13_6) " +
                "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.6 Safari/605.1.15",
        )
        header(HttpHeaders.AcceptLanguage, "en-US,en;q=0.9")
    }.bodyAsText()

    /**
     * Parse the DDG HTML SERP. Each result looks like:
     *   <a rel="nofollow" class="result__a" href="//duckduckgo.com/l/?uddg=<encoded-url>&amp;rut=...">title</a>
     *   ...
     *   <a class="result__snippet" ...>snippet…</a>
     */
    internal fun parseSerp(html: String, maxResults: Int): List<SearchResult> {
        val out = ArrayList<SearchResult>()
        // Attributes must appear in exactly the order rel, class, href. Any other layout gives no
        // matches, so the lite fallback runs. The lazy groups keep each match within one result.
        val anchorRe = Regex(
            "<a\\s+rel=\"nofollow\"\\s+class=\"result__a\"\\s+href=\"([^\"]+)\">([\\s\\S]*?)</a>" +
                "[\\s\\S]*?<a\\s+class=\"result__snippet\"[^>]*>([\\s\\S]*?)</a>",
            RegexOption.IGNORE_CASE,
        )
        for (m in anchorRe.findAll(html)) {
            val href = m.groupValues[1]
            val title = stripTags(m.groupValues[2]).trim()
            val snippet = stripTags(m.groupValues[3]).trim()
            val real = resolveDdgRedirect(href)
            // A result without a title or a resolvable destination is skipped and does not count
            // toward maxResults.
            if (real.isBlank() || title.isBlank()) continue
            out.add(SearchResult(title, real, snippet))
            // The limit is checked only after adding, so a maxResults of zero or less still
            // returns one result.
            if (out.size >= maxResults) break
        }
        return out
    }

    /**
     * Parse the DDG lite SERP. Result rows look like:
     *   <a rel="nofollow" class="result-link" href="<real-url>" ...>title</a>
     *   <td class="result-snippet">snippet…</td>
     * Each link's snippet is looked up in the slice between it and the next link.
     */
    internal fun parseLite(html: String, maxResults: Int): List<SearchResult> {
        val out = ArrayList<SearchResult>()
        val linkRe = Regex(
            "<a\\s+rel=\"nofollow\"\\s+class=\"result-link\"\\s+href=\"([^\"]+)\"[^>]*>([\\s\\S]*?)</a>",
            RegexOption.IGNORE_CASE,
        )
        val snipRe = Regex(
            "<td\\s+class=\"result-snippet\"[^>]*>([\\s\\S]*?)</td>",
            RegexOption.IGNORE_CASE,
        )
        val matches = linkRe.findAll(html).toList()
        for ((i, m) in matches.withIndex()) {
            val title = stripTags(m.groupValues[2]).trim()
            val real = resolveDdgRedirect(m.groupValues[1])
            if (real.isBlank() || title.isBlank()) continue
            // range.last is inclusive, so the slice starts just past the closing tag.
            val sliceStart = m.range.last + 1
            // The slice ends at the next link, so a result never takes a later result's snippet.
            // The last link searches to the end of the page.
            val sliceEnd = matches.getOrNull(i + 1)?.range?.first ?: html.length
            val slice = html.substring(sliceStart, sliceEnd)
            // A missing snippet becomes an empty string and does not drop the result.
            val snippet = snipRe.find(slice)?.groupValues?.get(1)?.let { stripTags(it).trim() } ?: ""
            out.add(SearchResult(title, real, snippet))
            if (out.size >= maxResults) break
        }
        return out
    }

    /**
     * DuckDuckGo wraps each result in `//duckduckgo.com/l/?uddg=<urlencoded>&rut=…`.
     * Decode the uddg parameter to get the real destination. Return the href as is
     * if it is already an absolute http(s) URL.
     */
    internal fun resolveDdgRedirect(href: String): String {
        // Lite links are already absolute, so they pass through unchanged.
        if (href.startsWith("http://") || href.startsWith("https://")) return href
        val q = href.indexOf("uddg=")
        if (q >= 0) {
            val raw = href.substring(q + "uddg=".length)
            // Cut at the next & or end of string, then URL-decode.
            val cut = raw.substringBefore('&')
            return decodeUrlComponent(cut)
        }
        // A relative href without uddg gives an empty string, which both parsers skip.
        return ""
    }

    /** Minimal URL-decoder — covers %XX and + → space. */
    private fun decodeUrlComponent(s: String): String {
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '+' -> sb.append(' ')
                // A '%' without two following characters is copied literally.
                c == '%' && i + 2 < s.length -> {
                    val bytes = ArrayList<Byte>()
                    var j = i
                    while (j + 2 < s.length && s[j] == '%') {
                        val hex = s.substring(j + 1, j + 3)
                        val v = hex.toIntOrNull(16) ?: -1
                        if (v < 0) break
                        bytes.add(v.toByte())
                        j += 3
                    }
                    // A run of %XX bytes is decoded as UTF-8, so "%3A" gives ':'.
                    if (bytes.isNotEmpty()) {
                        sb.append(bytes.toByteArray().decodeToString())
                        i = j - 1
                    } else {
                        sb.append(c)
                        i += 2
                    }
                }
                else -> sb.append(c)
            }
            i++
        }
        return sb.toString()
    }

    /**
     * Tags are stripped before entities are decoded.
     */
    private fun stripTags(html: String): String =
        decodeHtmlEntities(Regex("<[^>]+>").replace(html, ""))
}

/** Numeric character references plus a handful of common named HTML entities. */
internal fun decodeHtmlEntities(input: String): String {
    // Numeric references are decoded before the named entities below.
    return Regex("&#(x?[0-9a-fA-F]+);").replace(input) { m ->
        val s = m.groupValues[1]
        val code = if (s.startsWith("x") || s.startsWith("X")) {
            s.substring(1).toIntOrNull(16)
        } else {
            s.toIntOrNull()
        }
        when {
            // An unparseable reference or one above 0x10FFFF is left in the text as written.
            code == null -> m.value
            code < 0x10000 -> code.toChar().toString()
            code < 0x110000 -> {
                // Astral code points beyond the BMP need a UTF-16 surrogate pair —
                // a single Char would silently truncate. Build the pair manually.
                val cp = code - 0x10000
                // For example, 0x1F600 gives cp 0xF600, high 0xD83D and low 0xDE00.
                val high = 0xD800 + (cp shr 10)
                val low = 0xDC00 + (cp and 0x3FF)
                high.toChar().toString() + low.toChar().toString()
            }
            else -> m.value
        }
    }
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&apos;", "'")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
}
