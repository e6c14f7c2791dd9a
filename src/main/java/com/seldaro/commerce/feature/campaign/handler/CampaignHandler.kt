package com.seldaro.commerce.feature.campaign.handler

import com.seldaro.commerce.feature.campaign.repository.ICampaignRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * Validates campaign status transitions and calculates campaign delivery metrics.
 */
class CampaignHandler : DomainHandler<Any>() {
    // Component retrieval
    internal val repository: ICampaignRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    companion object {
        // Returns the instance registered in the Koin root scope; Koin throws if none is
        // registered.
        fun shared(): CampaignHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

        /** Valid campaign status transitions. */
        private val validTransitions = mapOf(
            "DRAFT" to setOf("SCHEDULED", "RUNNING", "CANCELLED"),
            "SCHEDULED" to setOf("RUNNING", "CANCELLED"),
            "RUNNING" to setOf("PAUSED", "COMPLETED", "CANCELLED"),
            "PAUSED" to setOf("RUNNING", "CANCELLED"),
            "COMPLETED" to emptySet<String>(),
            "CANCELLED" to emptySet()
        )
    }

    /** Check if a status transition is valid. */
    fun isValidTransition(from: String, to: String): Boolean{
        // Unknown or differently cased statuses yield false, as does staying in the same status;
        // COMPLETED and CANCELLED allow no further moves.
        return validTransitions[from]?.contains(to) ?: false
    }

    /** Calculate open rate as a percentage (0-100). */
    fun calculateOpenRate(sentCount: Int, openedCount: Int): Double{
        // A non-positive sent count returns 0.0 instead of dividing by zero. Example: 50 opened of
        // 200 sent gives 25.0.
        if (sentCount <= 0) return 0.0
        return (openedCount.toDouble() / sentCount) * 100
    }

    /** Calculate click rate as a percentage (0-100). */
    fun calculateClickRate(sentCount: Int, clickedCount: Int): Double{
        if (sentCount <= 0) return 0.0
        return (clickedCount.toDouble() / sentCount) * 100
    }

    /** Calculate conversion rate as a percentage (0-100). */
    fun calculateConversionRate(sentCount: Int, convertedCount: Int): Double{
        if (sentCount <= 0) return 0.0
        return (convertedCount.toDouble() / sentCount) * 100
    }
}
