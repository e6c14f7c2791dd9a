/*
 * Holds one feature catalog record that kotlinx.serialization reads and writes.
 */
package com.seldaro.core.feature.featurecatalog.network

import kotlinx.serialization.Serializable

/**
 * Missing JSON keys decode to their defaults: empty strings, and enabled as false.
 */
@Serializable
data class FeatureCatalogEntry(
    val key: String = "",
    val label: String = "",
    val description: String = "",
    val category: String = "",
    val enabled: Boolean = false
)
