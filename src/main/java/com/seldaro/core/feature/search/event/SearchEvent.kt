/*
 * Holds string constants for search: one API path prefix and five event names that callers share.
 */
package com.seldaro.core.feature.search.event

/**
 * The private constructor blocks instances, so the values are read through the companion.
 */
class SearchEvent private constructor() {
    companion object {
        const val api = "/api/search/"
        const val search = "SEARCH"
        const val suggest = "SUGGEST"
        const val popularSearches = "POPULAR_SEARCHES"
        const val recentSearches = "RECENT_SEARCHES"
        const val clearRecentSearches = "CLEAR_RECENT_SEARCHES"
    }
}
