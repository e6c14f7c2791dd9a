package com.seldaro.ai.integrations

/**
 * Android stub: no clients are listed, and every client asked about is
 * reported as not installed and not registered.
 */
internal class AndroidAIClientDetector : AIClientDetector {
    override suspend fun detectAll(): List<AIClientStatus> = emptyList()

    /**
     * Built from the given client rather than looked up, so any AIClient gets a status.
     */
    override suspend fun detect(client: AIClient): AIClientStatus = AIClientStatus(
        client = client,
        installed = false,
        configPath = null,
        seldaroRegistered = false,
        version = null,
    )
}
