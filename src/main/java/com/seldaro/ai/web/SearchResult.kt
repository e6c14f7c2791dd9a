package com.seldaro.ai.web

/**
 * A single web search hit: its [title], [url] and a text [snippet].
 */
data class SearchResult(val title: String, val url: String, val snippet: String)
