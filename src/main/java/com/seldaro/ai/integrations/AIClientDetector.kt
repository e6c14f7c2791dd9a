package com.seldaro.ai.integrations

/**
 * Detects installed AI clients and whether seldaro-ai is registered in them;
 * the implementation is supplied per platform.
 */
internal interface AIClientDetector {
    /**
     * May be empty; Android lists none, yet detect() still answers.
     */
    suspend fun detectAll(): List<AIClientStatus>
    suspend fun detect(client: AIClient): AIClientStatus
}
