package com.seldaro.ai.engine

/**
 * Base URL of the proxy that model weights are fetched through, or `null` to fetch the original URL
 * directly.
 *
 * `null` on Android, so a native build fetches the URL as given.
 */
fun modelProxyBase(): String? = null
