package com.seldaro.ai.training.spec

import kotlinx.serialization.Serializable

/**
 * One diagnostic. [path] is the JSON-pointer of the offending node and [code]
 * is one of the [SpecIssueCodes] identifiers.
 */
@Serializable
data class SpecIssue(
    val path: String,
    val code: String,
    val severity: IssueSeverity,
    val message: String,
    val hint: String? = null,
) {
    /**
     * True only for ERROR; every other severity gives false.
     */
    val isError: Boolean get() = severity == IssueSeverity.ERROR
}
