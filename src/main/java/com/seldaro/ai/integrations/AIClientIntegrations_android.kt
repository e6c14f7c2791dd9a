package com.seldaro.ai.integrations

/**
 * Android factories for the AI-client detector and config writer. Both return
 * stubs that report nothing installed and never write a config.
 */
internal fun createAIClientDetector(): AIClientDetector = AndroidAIClientDetector()

/**
 * This writer returns UnsupportedOnPlatform rather than writing any config.
 */
internal fun createAIClientConfigWriter(): AIClientConfigWriter = AndroidAIClientConfigWriter()
