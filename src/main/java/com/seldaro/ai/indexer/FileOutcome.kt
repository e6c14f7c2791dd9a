/*
 * Three outcomes for a file: indexed, failed with a nullable cause, or skipped with a reason.
 */
package com.seldaro.ai.indexer

sealed interface FileOutcome {
	data object Indexed : FileOutcome
	data class Failed(val cause: String?) : FileOutcome
	data class Skipped(val reason: SkipReason) : FileOutcome
}
