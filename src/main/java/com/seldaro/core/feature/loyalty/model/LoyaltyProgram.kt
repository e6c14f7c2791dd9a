/*
 * Describes a business's loyalty program as a serializable value with earning and redemption
 * rates, a minimum redemption threshold, an active flag and tiers. Instances come from the
 * constructor, whose parameters all have defaults, or from the companion create, which requires
 * businessId and name.
 */
package com.seldaro.core.feature.loyalty.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * The loyalty program definition for a business.
 */
@Serializable
data class LoyaltyProgram(
    val businessId: String = "",
    val name: String = "",
    val pointsPerCurrencyUnit: Double = 1.0,
    val currencyUnitsPerPoint: Double = 0.01,
    val minimumRedemptionPoints: Int = 100,
    val isActive: Boolean = true,
    val tiers: List<LoyaltyTier> = emptyList(),
    val tierCount: Int = 0
) : BaseDataClass() {
    companion object {
        fun create(
            businessId: String,
            name: String,
            pointsPerCurrencyUnit: Double = 1.0,
            currencyUnitsPerPoint: Double = 0.01,
            minimumRedemptionPoints: Int = 100,
            tiers: List<LoyaltyTier> = emptyList()
        ): LoyaltyProgram {
            // isActive and tierCount are not passed, so every program built here starts active
            // with tierCount 0, whatever the size of tiers.
            return LoyaltyProgram(
                businessId = businessId,
                name = name,
                pointsPerCurrencyUnit = pointsPerCurrencyUnit,
                currencyUnitsPerPoint = currencyUnitsPerPoint,
                minimumRedemptionPoints = minimumRedemptionPoints,
                tiers = tiers
            )
        }
    }
}
