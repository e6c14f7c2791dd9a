/*
 * Holds a client, a payload and a millisecond timestamp for one push.
 */
package com.seldaro.ai.mcp

data class PushEvent(val client: String, val payload: String, val sentAtMs: Long)
