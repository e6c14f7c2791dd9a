/*
 * Models the outcome of resolving a catalog entry: one or more candidate downloads with a
 * recommended pick, a gated repository, an unsupported entry, or a failure. The companion factory
 * maps an empty list to Unsupported and clamps the index, so it never trips Success's checks.
 */
package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelLicense

sealed interface ModelResolveResult {
    data class Success(
        val candidates: List<ResolvedDownload>,
        val recommendedIndex: Int,
        val license: ModelLicense,
        val sourceUrl: String?,
    ) : ModelResolveResult {
        /**
         * Building Success directly with an empty list or out-of-range index throws
         * IllegalArgumentException, so recommended never indexes out of bounds.
         */
        init {
            require(candidates.isNotEmpty()) { "ModelResolveResult.Success needs at least one candidate" }
            require(recommendedIndex in candidates.indices) {
                "recommendedIndex $recommendedIndex out of bounds for ${candidates.size} candidates"
            }
        }
        val recommended: ResolvedDownload get() = candidates[recommendedIndex]
    }

    /** Access to the repository is gated; [message] explains why. */
    data class Gated(val message: String, val repoUrl: String) : ModelResolveResult

    data class Unsupported(val reason: String) : ModelResolveResult

    data class Failed(val reason: String) : ModelResolveResult

    companion object {
        /**
         * Build a [Success] from a possibly-empty candidate list + a recommended
         * index — emitting [Unsupported] when there's nothing installable.
         */
        fun success(
            candidates: List<ResolvedDownload>,
            recommendedIndex: Int,
            license: ModelLicense,
            sourceUrl: String?,
            emptyReason: String = "No installable artifact in this repository.",
        ): ModelResolveResult = if (candidates.isEmpty()) {
            Unsupported(emptyReason)
        } else {
            // Out-of-range indices are clamped rather than rejected: with three candidates, index
            // 5 becomes 2 and -1 becomes 0.
            Success(
                candidates = candidates,
                recommendedIndex = recommendedIndex.coerceIn(0, candidates.lastIndex),
                license = license,
                sourceUrl = sourceUrl,
            )
        }
    }
}
