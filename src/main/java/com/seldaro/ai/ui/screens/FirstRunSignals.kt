package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.CredentialStorage

import org.koin.mp.KoinPlatformTools

/**
 * First-run signals: whether any provider API key or an Ollama
 * base URL has been stored.
 */
internal fun CredentialStorage.hasAnyProviderKey(): Boolean {
    // A blank stored value counts as unset; any single non-blank key is enough.
    return PROVIDER_API_KEY_KEYS.any { key ->
        !get(key).isNullOrBlank()
    }
}

internal fun CredentialStorage.hasConfiguredOllama(): Boolean {
    return !get("ollama_base_url").isNullOrBlank()
}

internal val PROVIDER_API_KEY_KEYS =
    listOf(
        "claude_api_key",
        "openai_api_key",
        "gemini_api_key",
        "deepseek_api_key",
        "groq_api_key",
        "mistral_api_key",
    )

/**
 * Best-effort lookup against the **root** Koin scope. Returns
 * null when resolving the definition fails for any reason.
 */
internal inline fun <reified T : Any> optionalKoinOrNull(): T? = try {
    val koin = KoinPlatformTools.defaultContext().get()
    koin.scopeRegistry.rootScope.get<T>()
} catch (e: Throwable) {
    // Catching Throwable means an unstarted Koin context or a missing definition both yield null.
    null
}
