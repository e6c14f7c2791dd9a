package com.seldaro.ai.mcp

import com.seldaro.ai.platform.Logger
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

/** Default page-fetch cap. Callers can lower it via `max_chars`. */
internal const val PAGE_FETCH_DEFAULT_MAX_CHARS = 50_000

/** Hard cap on how many search results `web_search` will return. */
internal const val WEB_SEARCH_HARD_CAP = 20

/**
 * `web_search(query, max_results=8)`. Returns numbered results, each
 * with its title, URL and (when present) snippet on separate lines, so
 * the model can choose and reference URLs.
 */
internal suspend fun ToolDispatcherImpl.handleWebSearch(arguments: JsonObject?): ToolCallResult {
    val svc = webService ?: return errorResult("web_search is not wired on this build — no HttpClient was injected.")
    // A blank or whitespace-only query counts as missing.
    val query = arguments?.stringOrNull("query")?.trim().orEmpty()
    if (query.isEmpty()) return errorResult("`query` is required")
    val requested = arguments?.intOrNull("max_results") ?: 8
    // Out-of-range counts are clamped, not rejected: 0 becomes 1 and 50 becomes 20.
    val maxResults = requested.coerceIn(1, WEB_SEARCH_HARD_CAP)
    return try {
        val results = svc.search(query, maxResults)
        if (results.isEmpty()) {
            ToolCallResult(content = listOf(ToolContent(text = "No results for: $query")))
        } else {
            val text = buildString {
                appendLine("Search results for: $query")
                appendLine()
                results.forEachIndexed { i, r ->
                    appendLine("${i + 1}. ${r.title}")
                    appendLine("   ${r.url}")
                    if (r.snippet.isNotBlank()) appendLine("   ${r.snippet}")
                    appendLine()
                }
            }.trim()
            ToolCallResult(content = listOf(ToolContent(text = text)))
        }
    } catch (cancelled: CancellationException) {
        // Cancellation must propagate to the coroutine; the Throwable catch below would otherwise
        // turn it into a "Search failed" result.
        throw cancelled
    } catch (t: Throwable) {
        Logger.w("ToolDispatcher", "web_search failed: ${t.message}", t)
        // Exceptions without a message fall back to the class name, so the text never reads
        // "null".
        errorResult("Search failed: ${t.message ?: t::class.simpleName}")
    }
}

/**
 * `page_fetch(url, max_chars=50000)`. Returns the fetched page text,
 * with `max_chars` clamped between 1024 and [PAGE_FETCH_DEFAULT_MAX_CHARS].
 */
internal suspend fun ToolDispatcherImpl.handlePageFetch(arguments: JsonObject?): ToolCallResult {
    val svc = webService ?: return errorResult("page_fetch is not wired on this build — no HttpClient was injected.")
    val url = arguments?.stringOrNull("url")?.trim().orEmpty()
    if (url.isEmpty()) return errorResult("`url` is required")
    // An absent value uses 50000; 500 becomes 1024 and 80000 becomes 50000.
    val maxChars = (arguments?.intOrNull("max_chars") ?: PAGE_FETCH_DEFAULT_MAX_CHARS).coerceIn(1024, PAGE_FETCH_DEFAULT_MAX_CHARS)
    return try {
        val body = svc.fetch(url, maxChars)
        ToolCallResult(content = listOf(ToolContent(text = body)))
    } catch (cancelled: CancellationException) {
        // Rethrown for the same reason as in web_search.
        throw cancelled
    } catch (t: Throwable) {
        Logger.w("ToolDispatcher", "page_fetch failed: ${t.message}", t)
        errorResult("Fetch failed: ${t.message ?: t::class.simpleName}")
    }
}
