/*
 * Holds the identifiers and filters passed between navigation destinations, with every field
 * defaulting to an empty string or list so callers set only what they need.
 */
package com.seldaro.core.navigation

import kotlinx.serialization.Serializable

/**
 * Fields missing from encoded input fall back to their defaults when decoded.
 */
@Serializable
data class NavArgs(
    val id: String = "",
    val url: String = "",
    val uniqueId: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val businessTypeId: String = "",
    val selectedBannerBusinessId: String = "",
    val customerId: String = "",
    val employeeId: String = "",
    val productId: String = "",
    val orderId: String = "",
    val productCategoryId: String = "",
    val productSubCategoryId: String = "",
    val inventoryId: String = "",
    val addressId: String = "",
    val brandId: String = "",
    val tagId: String = "",
    val sizeId: String = "",
    val uomId: String = "",
    val productColorId: String = "",
    val couponId: String = "",
    val discountId: String = "",
    val conversationId: String = "",
    val walletId: String = "",
    val transactionId: String = "",
    val transactionIds: List<String> = emptyList(),
    val selectedBannerType: String = "",
    val selectedBannerStatus: String = "",
    val offerId: String = "",
    val searchQuery: String = "",
    val statusFilter: String = ""
) {

    /**
     * Does not merge fields: a non-null argument replaces the whole object, so NavArgs(orderId =
     * "7").update(NavArgs(productId = "3")) has an empty orderId, and null returns this unchanged.
     */
    fun update(params: NavArgs?): NavArgs {
        return params ?: this
    }
}
