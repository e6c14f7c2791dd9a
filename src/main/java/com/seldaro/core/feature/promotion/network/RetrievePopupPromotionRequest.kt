/*
 * Serializable popup-promotion query by business, store and trigger; defaults to page 0 and 50
 * items.
 */
package com.seldaro.core.feature.promotion.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrievePopupPromotionRequest(
    val businessId: String = "",
    val storeId: String = "",
    val triggerType: String = "",
    val page: Int = 0,
    val limit: Int = 50
)
