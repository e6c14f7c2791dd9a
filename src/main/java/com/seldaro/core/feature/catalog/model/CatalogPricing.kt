package com.seldaro.core.feature.catalog.model

import kotlinx.serialization.Serializable

/**
 * How a catalog prices the items in it.
 */
@Serializable
enum class CatalogPricing(val value: String) {
    /**
     * Serialized by constant name, not value, so renaming changes stored data.
     */
    LIVE("LIVE"),

    QUOTED("QUOTED"),
}
