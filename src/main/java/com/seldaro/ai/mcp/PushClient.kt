package com.seldaro.ai.mcp

/**
 * Implementations report delivery success or failure through the returned Result.
 */
interface PushClient {
    /** Push a payload to [client]. */
    fun send(client: String, payload: String): Result<Unit>
}
