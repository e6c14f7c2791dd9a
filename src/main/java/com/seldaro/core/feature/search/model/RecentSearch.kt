/*
 * Serializable record of one past search; missing fields decode to defaults, and entityType falls
 * back to PRODUCT.
 */
package com.seldaro.core.feature.search.model

import kotlinx.serialization.Serializable

@Serializable
data class RecentSearch(
    val query: String = "",
    val entityType: String = "PRODUCT",
    val timestamp: String = "",
    val resultCount: Int = 0
)
