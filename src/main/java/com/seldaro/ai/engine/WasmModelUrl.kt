package com.seldaro.ai.engine

/**
 * Rewrites weight URLs so they are fetched through an optional proxy base. When no proxy base is
 * configured (the Android default), the URL is returned unchanged.
 */
object WasmModelUrl {
    /**
     * The URL to actually fetch for [url]. A blank [url], or a missing or empty proxy base, leaves
     * [url] unchanged; otherwise the scheme is stripped and the rest is appended to the proxy base.
     */
    fun resolve(url: String): String {
        if (url.isBlank()) return url
        val base = modelProxyBase()?.trim()?.trimEnd('/') ?: ""
        if (base.isEmpty()) return url
        return base + "/" + url.removePrefix("https://").removePrefix("http://")
    }
}
