/*
 * Serializable value holding one customer's points, tier and active flag in a loyalty program,
 * plus a factory for new accounts.
 */
package com.seldaro.core.feature.loyalty.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/** A customer's account in a specific loyalty program. */
@Serializable
data class LoyaltyAccount(
    val businessId: String = "",
    val customerId: String = "",
    val programId: String = "",
    val pointsBalance: Int = 0,
    val lifetimePoints: Int = 0,
    val currentTier: String = "",
    val tierUpdatedAt: String = "",
    val isActive: Boolean = true,
) : BaseDataClass() {

    companion object {
        /**
         * Other fields keep their defaults, so a new account starts with zero points, an empty
         * tier and timestamp, and is active.
         */
        fun create(businessId: String, customerId: String, programId: String): LoyaltyAccount =
            LoyaltyAccount(businessId = businessId, customerId = customerId, programId = programId)
    }
}
