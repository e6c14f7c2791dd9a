package com.seldaro.ai.integrations

/**
 * Writes the seldaro-ai server entry into an AI client's config; the
 * implementation is supplied per platform.
 */
internal interface AIClientConfigWriter {
    /**
     * A platform that cannot write configs returns RegisterResult.UnsupportedOnPlatform, as
     * Android does.
     */
    suspend fun register(
        client: AIClient,
        bearerToken: String,
        mcpUrl: String,
        executablePath: String,
    ): RegisterResult
}
