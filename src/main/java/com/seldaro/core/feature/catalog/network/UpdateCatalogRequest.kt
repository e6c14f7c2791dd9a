/*
 * Serializable request payload that gathers a catalog's identifiers, descriptive text, pricing
 * mode, expiry value and items into one body.
 */
package com.seldaro.core.feature.catalog.network

import com.seldaro.core.feature.catalog.model.CatalogItem
import com.seldaro.core.feature.catalog.model.CatalogPricing
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from decoded input fall back to empty values, with
 * pricing falling back to CatalogPricing.LIVE.
 */
@Serializable
data class UpdateCatalogRequest(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
    val note: String = "",
    val pricing: CatalogPricing = CatalogPricing.LIVE,
    val validUntil: String = "",
    val items: List<CatalogItem> = emptyList()
)
