package com.seldaro.ai.integrations

sealed class RegisterResult {
    /**
     * @param configPath the config file that was written.
     * @param restartHint human-readable instruction to restart the client.
     */
    data class Success(val configPath: String, val restartHint: String) : RegisterResult()

    /**
     * Not a Failure: no write is attempted, as with the Android writer.
     */
    data object UnsupportedOnPlatform : RegisterResult()

    data class Failure(val reason: String) : RegisterResult()
}
