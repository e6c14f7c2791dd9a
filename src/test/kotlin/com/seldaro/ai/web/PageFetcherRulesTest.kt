/*
 * Checks PageFetcher's host blocking, host extraction and HTML-to-text cleanup as plain calls with
 * no request sent.
 */
package com.seldaro.ai.web

import io.ktor.client.HttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PageFetcherRulesTest {

    private val fetcher = PageFetcher(HttpClient())

    @Test
    fun privateLoopbackAndReservedHostsAreBlocked() {
        // Blocked: local names, private and link-local IPv4 ranges, a numeric-only host form, and
        // IPv6 loopback, unique-local, link-local and IPv4-mapped addresses.
        listOf(
            "localhost", "printer.local", "127.0.0.1", "10.1.2.3", "172.20.0.1", "192.168.1.1",
            "169.254.169.254", "0x7f000001", "::1", "fd00::1", "fe80::1", "::ffff:7f00:1",
        ).forEach { assertTrue(it, fetcher.isBlockedHost(it)) }
        // Allowed: a name with a trailing dot, a public IPv4 address, a name that merely starts
        // with fc, and the IPv6 documentation range.
        listOf("example.com.", "8.8.8.8", "fcc.gov", "2001:db8::1").forEach { assertFalse(it, fetcher.isBlockedHost(it)) }
        // hostOf must drop the user part, port, path and query and lowercase the host.
        assertEquals("api.example.com", fetcher.hostOf("https://user@API.example.com:8443/x?y"))
    }

    @Test
    fun htmlIsReducedToReadableText() {
        val html = "<html><head><style>p{}</style><script>x()</script></head><body><nav>menu</nav>" +
            "<!-- note --><h1>Title</h1>\n\n\n<p>Fish &amp; chips&#33;</p><footer>f</footer></body></html>"
        // Style, script, nav, footer and comments are removed, entities decoded and the run of
        // blank lines collapsed to one empty line.
        assertEquals("Title\n\nFish & chips!", fetcher.cleanHtml(html))
    }
}
