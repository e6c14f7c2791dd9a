/*
 * Models a list response as a status string, an optional message and the catalog entries.
 */
package com.seldaro.core.feature.featurecatalog.network

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any of the three keys is missing.
 */
@Serializable
internal data class FeatureCatalogListEnvelope(
    val status: String = "",
    val message: String? = null,
    val payload: List<FeatureCatalogEntry> = emptyList(),
)
