package com.seldaro.ai.agent

/**
 * File-private, so it does not clash with the TAG in AgentRegistry.kt.
 */
private const val TAG = "AgentRunStore"
