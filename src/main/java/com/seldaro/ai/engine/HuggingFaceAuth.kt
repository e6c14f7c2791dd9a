package com.seldaro.ai.engine

import io.ktor.http.Url

/** Attaches the user's Hugging Face token to requests that go to Hugging Face, and to nothing else. */
object HuggingFaceAuth {
    private val HOSTS = setOf("huggingface.co", "hf.co")

    /** An Authorization header for [url] when it is a Hugging Face host and [token] is set; else none. */
    fun headersFor(url: String, token: String?): Map<String, String> {
        if (token.isNullOrBlank()) return emptyMap()
        val host = runCatching { Url(url).host.lowercase() }.getOrNull() ?: return emptyMap()
        val isHub = HOSTS.any { host == it || host.endsWith(".$it") }
        return if (isHub) mapOf("Authorization" to "Bearer ${token.trim()}") else emptyMap()
    }
}
