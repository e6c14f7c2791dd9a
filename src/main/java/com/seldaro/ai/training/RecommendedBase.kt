package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * Recommendation of a base together with its backend, adapter, estimate and fit verdict.
 *
 * @property base Recommended base.
 * @property backend Backend id, or null.
 * @property adapter Chosen adapter.
 * @property estimate Estimate for this base.
 * @property fit Fit verdict.
 * @property allowed Whether training is allowed.
 * @property reason Reason, or null.
 */
@Serializable
data class RecommendedBase(
    val base: TrainableBase,
    val backend: String?,
    val adapter: String,
    val estimate: Estimate,
    val fit: FitVerdict,
    val allowed: Boolean,
    val reason: String? = null,
)
