package com.seldaro.ai.commerce

private const val TAG = "CommerceAgentService"
private const val APP_ID = "com.seldaro.ai"

const val COMMERCE_POLL_INTERVAL_MS = 20_000L
/**
 * 12 seconds, which is shorter than the 20-second poll interval.
 */
private const val FETCH_TIMEOUT_MS = 12_000L
