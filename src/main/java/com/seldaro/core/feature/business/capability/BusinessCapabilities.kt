/*
 * Turns a business type name into feature flags: only a case-insensitive "Restaurant" match turns
 * on tables and KOT, while the other flags are fixed at true.
 */
package com.seldaro.core.feature.business.capability

import com.seldaro.core.feature.business.business.model.Business

/**
 * Derives feature flags from business + business type data.
 */
data class BusinessCapabilities(
    private val business: Business,
    private val businessTypeName: String = ""
) {

    /**
     * The default empty name never matches, so building without a type name leaves both
     * restaurant-only flags off.
     */
    private val isRestaurant: Boolean
        get() = businessTypeName.equals("Restaurant", ignoreCase = true)

    val supportsTables: Boolean
        get() = isRestaurant

    val supportsKOT: Boolean
        get() = isRestaurant

    val hasInventoryManagement: Boolean
        get() = true

    val hasOfflineMode: Boolean
        get() = true

    val supportsModifiers: Boolean
        get() = true

    val supportsNegativeInventory: Boolean
        get() = true

}
