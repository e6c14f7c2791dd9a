package com.seldaro.core.feature.storefront.model

import kotlinx.serialization.Serializable

/** Lightweight store item for list projections. */
@Serializable
data class StoreListItem(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
    val description: String = "",
    val logoUrl: String = "",
    val bannerUrl: String = "",
    val category: String = "",
    val address: String = "",
    val isOpen: Boolean = true,
    val rating: Double = 0.0
)
