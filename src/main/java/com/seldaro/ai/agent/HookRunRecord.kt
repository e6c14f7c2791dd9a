package com.seldaro.ai.agent

import kotlin.time.Instant

/** One hook execution. */
data class HookRunRecord(
    val hookId: String,
    val event: HookEvent,
    val startedAt: Instant,
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
)
