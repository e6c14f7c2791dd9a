package com.seldaro.ai.web

/** Routes a search through the web proxy when one is configured, otherwise returns [directUrl]. */
public fun proxiedSearchUrl(
    directUrl: String,
    encodedQuery: String,
    lite: Boolean = false
): String {
    val base = webProxyBase() ?: return directUrl

    // encodedQuery must already be URL-encoded. It is appended unchanged.
    return base + "/search?q=" + encodedQuery + if (lite) "&lite=1" else ""
}

/** Routes a page fetch through the web proxy when one is configured, otherwise returns [targetUrl]. */
public fun proxiedFetchUrl(
    targetUrl: String,
    encodedTargetUrl: String
): String {
    val base = webProxyBase() ?: return targetUrl

    // Only the encoded form is used here, as the url query parameter.
    return base + "/crawl?url=" + encodedTargetUrl
}
