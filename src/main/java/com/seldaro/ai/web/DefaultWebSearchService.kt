/*
 * Implements WebSearchService with separate search and fetch caches plus one rate limiter shared
 * by both, so only cache misses pass through the limiter. Search results are deduplicated by
 * normalized URL, keeping the first occurrence, before trimming to the requested count.
 */
package com.seldaro.ai.web

/** Default web-search service: DuckDuckGo search + page fetch, cached, deduped, rate-limited. */
class DefaultWebSearchService(
    private val ddg: DuckDuckGoSearch,
    private val fetcher: PageFetcher,
    private val searchCache: WebCache<List<SearchResult>> = WebCache(),
    private val fetchCache: WebCache<String> = WebCache(),
    private val limiter: RateLimiter = RateLimiter(),
) : WebSearchService {

    override suspend fun search(query: String, maxResults: Int): List<SearchResult> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val key = "$q|$maxResults"
        return searchCache.getOrLoad(key, WebCache.SEARCH_TTL) {
            // Requests twice the needed rows so duplicates can be dropped and still leave enough,
            // e.g. maxResults 5 asks for 10.
            val raw = limiter.gate { ddg.search(q, maxResults * 2) }
            dedupeByUrl(raw).take(maxResults)
        }
    }

    override suspend fun fetch(url: String, maxChars: Int): String {
        val key = "${normalizeUrl(url)}|$maxChars"
        return fetchCache.getOrLoad(key, WebCache.FETCH_TTL) {
            limiter.gate { fetcher.fetch(url, maxChars) }
        }
    }

    private fun dedupeByUrl(rows: List<SearchResult>): List<SearchResult> {
        val seen = HashSet<String>()
        return rows.filter { seen.add(normalizeUrl(it.url)) }
    }
}
