/*
 * Serializable record of one dataset issue; line may be null, and severity defaults to "error".
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

@Serializable
data class DatasetIssue(
    val line: Long? = null,
    val code: String,
    val severity: String = "error",
    val message: String
)
