/*
 * Serializable request body for creating a catalog under a business, carrying its name, note,
 * pricing mode, validity text and items.
 */
package com.seldaro.core.feature.catalog.network

import com.seldaro.core.feature.catalog.model.CatalogItem
import com.seldaro.core.feature.catalog.model.CatalogPricing
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a bare constructor call yields empty strings, LIVE pricing and
 * no items.
 */
@Serializable
data class CreateCatalogRequest(
    @SerialName("businessId") val businessId: String = "",
    @SerialName("name") val name: String = "",
    @SerialName("note") val note: String = "",
    @SerialName("pricing") val pricing: CatalogPricing = CatalogPricing.LIVE,
    @SerialName("validUntil") val validUntil: String = "",
    @SerialName("items") val items: List<CatalogItem> = emptyList()
)
