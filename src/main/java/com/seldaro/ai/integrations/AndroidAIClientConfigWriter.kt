package com.seldaro.ai.integrations

/**
 * Android stub: registering a client is not supported here, so this always
 * returns [RegisterResult.UnsupportedOnPlatform] without writing anything.
 */
internal class AndroidAIClientConfigWriter : AIClientConfigWriter {
    /**
     * No argument is read, including the bearer token; the suppression silences that warning.
     */
    @Suppress("UNUSED_PARAMETER")
    override suspend fun register(
        client: AIClient,
        bearerToken: String,
        mcpUrl: String,
        executablePath: String,
    ): RegisterResult = RegisterResult.UnsupportedOnPlatform
}
