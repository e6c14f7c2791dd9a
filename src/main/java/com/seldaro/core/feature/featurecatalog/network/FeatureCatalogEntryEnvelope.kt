/*
 * Wraps one catalog entry with a status text and an optional message.
 */
package com.seldaro.core.feature.featurecatalog.network

import kotlinx.serialization.Serializable

/**
 * If payload or message is absent it decodes as null, and an absent status decodes as an empty
 * string.
 */
@Serializable
internal data class FeatureCatalogEntryEnvelope(
    val status: String = "",
    val message: String? = null,
    val payload: FeatureCatalogEntry? = null
)
