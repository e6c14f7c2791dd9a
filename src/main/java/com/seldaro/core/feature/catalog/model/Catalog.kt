package com.seldaro.core.feature.catalog.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Represents 'catalog' schema
 */
@Serializable
data class Catalog(
    val businessId: String = "",
    val name: String = "",
    val note: String = "",
    val shareToken: String = "",
    val pricing: CatalogPricing = CatalogPricing.LIVE,
    val validUntil: String = "",
    val isActive: Int = 1,
    val isDeleted: Int = 0,
    val items: List<CatalogItem> = emptyList()
) : BaseDataClass()
