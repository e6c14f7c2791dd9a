package com.seldaro.ai.training.spec

/**
 * Result of parsing a draft: the parsed draft, if any, together with the issues found.
 */
data class DraftParseResult(
    val draft: TrainingSpecDraft?,
    val issues: List<SpecIssue>,
)
