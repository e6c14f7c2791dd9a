package com.seldaro.commerce.feature.experiment.handler

import com.seldaro.commerce.feature.experiment.repository.IExperimentRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

// -----------------------------------------------------------------------------
// ExperimentHandler
// Owns A/B experiment and feature flag business logic.
// -----------------------------------------------------------------------------

/**
 * Pure business logic for A/B experiments and feature flags.
 *
 * Exposes the [IExperimentRepository] resolved from Koin.
 *
 * **Experiment state machine:**
 * ```
 * DRAFT ─► RUNNING ─► PAUSED | COMPLETED
 *          PAUSED  ─► RUNNING | COMPLETED
 * ```
 *
 * **Feature flag evaluation order:**
 * 1. `isEnabled` gate
 * 2. Targeted user list (bypass rollout %)
 * 3. Stable hash bucket vs `rolloutPercentage`
 *
 * Resolved via [shared].
 */
class ExperimentHandler : DomainHandler<Any>() {

    companion object {
        private val validTransitions: Map<String, Set<String>> = mapOf(
            "DRAFT" to setOf("RUNNING"),
            "RUNNING" to setOf("PAUSED", "COMPLETED"),
            "PAUSED" to setOf("RUNNING", "COMPLETED"),
            "COMPLETED" to emptySet()
        )

        // Resolves the handler instance from the Koin root scope.
        fun shared(): ExperimentHandler = KoinPlatform.getKoin().get<ExperimentHandler>()
    }

    /**
     * This is resolved when the handler is constructed, so IExperimentRepository must already be
     * registered in Koin.
     */
    val repository: IExperimentRepository = KoinPlatform.getKoin().get<IExperimentRepository>()

    /**
     * An unknown `from` state yields false. COMPLETED has no outgoing transitions.
     */
    fun isValidTransition(from: String, to: String): Boolean =
        to in (validTransitions[from] ?: emptySet())

    fun assignVariant(userId: String, experimentId: String, variantIds: List<String>): String {
        if (variantIds.isEmpty()) return ""
        // toUInt keeps negative hash codes from producing a negative index. For example, a hash of
        // -1 becomes 4294967295u, and 4294967295 % 3 = 0.
        return variantIds[("$userId$experimentId").hashCode().toUInt().rem(variantIds.size.toUInt()).toInt()]
    }

    fun evaluateFlag(isEnabled: Boolean, rolloutPercentage: Double, targetUsers: List<String>, userId: String): Boolean {
        if (!isEnabled) return false
        // Targeted users skip the rollout check but are still subject to `isEnabled`.
        if (targetUsers.isNotEmpty() && userId in targetUsers) return true
        if (rolloutPercentage >= 100.0) return true
        if (rolloutPercentage <= 0.0) return false
        // Buckets run from 0 to 99, and the percentage is truncated. For example, 12.9 enables
        // buckets 0–11.
        return (userId.hashCode().toUInt() % 100u).toInt() < rolloutPercentage.toInt()
    }

    /**
     * The result is a percentage: 5 conversions out of 200 impressions gives 2.5.
     */
    fun calculateConversionRate(impressions: Int, conversions: Int): Double =
        if (impressions > 0) conversions.toDouble() / impressions * 100.0 else 0.0
}
