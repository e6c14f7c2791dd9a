package com.seldaro.core.feature.catalog.network

import com.seldaro.core.feature.catalog.model.CatalogPricing
import kotlinx.serialization.Serializable

/**
 * Public catalog with its business details, pricing mode and items.
 */
@Serializable
data class PublicCatalog(
    val name: String = "",
    val note: String = "",
    val businessName: String = "",
    val businessLogo: String = "",
    val whatsAppNumber: String = "",
    val currencyCode: String = "INR",
    val pricing: CatalogPricing = CatalogPricing.LIVE,
    val validUntil: String = "",
    val expired: Int = 0,
    val items: List<PublicCatalogItem> = emptyList(),
)
