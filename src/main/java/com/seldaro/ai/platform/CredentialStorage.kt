package com.seldaro.ai.platform

/**
 * Persists small secrets (provider API keys) behind the platform keystore.
 */
public interface CredentialStorage {
    public operator fun get(key: String): String?
    public operator fun set(key: String, value: String?)
    public fun delete(key: String)

    /**
     * `true` when credentials set through this storage are encrypted at rest by the
     * platform.
     */
    public val isEncryptedAtRest: Boolean get() = true

    // Typed accessors over the raw interface so the stable keys live in one place.
    public val claudeApiKey: String? get() = get("claude_api_key")
    public val openAiApiKey: String? get() = get("openai_api_key")
    public val geminiApiKey: String? get() = get("gemini_api_key")
    /**
     * These key strings are what gets stored; renaming one orphans values already saved under the
     * old name.
     */
    public val mcpBearerToken: String? get() = get("mcp_bearer_token")
}
