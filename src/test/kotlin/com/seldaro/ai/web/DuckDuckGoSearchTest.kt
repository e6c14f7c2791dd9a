/*
 * Feeds DuckDuckGoSearch.parseSerp a hand-written results page with one link and one snippet, and
 * checks the parsed address and snippet text.
 */
package com.seldaro.ai.web

import io.ktor.client.HttpClient
import org.junit.Assert.assertEquals
import org.junit.Test

class DuckDuckGoSearchTest {

    // A result whose address and snippet carry non-ASCII letters and escaped markup.
    @Test
    fun aSearchResultKeepsItsUtf8AddressAndEscapedSnippetText() {
        // The href is a redirect link whose uddg parameter holds the percent-encoded target, and
        // the snippet's entities are escaped twice. The parser must decode the target as UTF-8 and
        // unescape the snippet only once.
        val html = """<a rel="nofollow" class="result__a" href="//duckduckgo.com/l/?uddg=https%3A%2F%2Fde.wikipedia.org%2Fwiki%2FK%C3%B6ln&amp;rut=1">Köln</a>
            <a class="result__snippet" href="x">Use &amp;lt;b&amp;gt; for bold</a>"""
        // single() fails unless the page yields exactly one result.
        val result = DuckDuckGoSearch(HttpClient()).parseSerp(html, 5).single()
        assertEquals("https://de.wikipedia.org/wiki/Köln", result.url)
        assertEquals("Use &lt;b&gt; for bold", result.snippet)
    }
}
