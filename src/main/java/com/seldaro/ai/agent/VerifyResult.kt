package com.seldaro.ai.agent

import kotlin.time.Instant

/**
 * The result of self-verifying one file: its path, the language it resolved
 * to (null when none), the [VerifyOutcome], when the check started and how
 * long it took.
 */
data class VerifyResult(
    val filePath: String,
    val language: VerifierLanguage?,
    val outcome: VerifyOutcome,
    val startedAt: Instant,
    val durationMs: Long,
)
