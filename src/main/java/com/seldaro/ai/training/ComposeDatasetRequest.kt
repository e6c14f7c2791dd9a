package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * Request to compose a new dataset from existing material. Either
 * or both sources may be given: [concat] lists dataset ids to
 * merge; [feedback] adds a feedback source.
 */
@Serializable
data class ComposeDatasetRequest(
    val concat: List<String> = emptyList(),
    val feedback: FeedbackSource? = null,
    val name: String? = null,
) {
    /** Returns why the request is invalid, or null when it is valid. */
    fun validationError(): String? {
        if (concat.isEmpty() && feedback == null) {
            return "compose needs at least one source: concat and/or feedback"
        }
        // Checks return the first failure, so a badly formed id is reported before any duplicate.
        concat.forEach {
            if (!DATASET_ID_PATTERN.matches(it)) return "concat entries must be dataset ids like ds-7c1e9a40b2d3"
        }
        // Ids are compared as exact strings, and an empty concat passes this check.
        if (concat.toSet().size != concat.size) return "concat lists a dataset twice"
        return null
    }
}
