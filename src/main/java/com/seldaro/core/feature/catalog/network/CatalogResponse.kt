/*
 * Serializable reply envelope holding status and message text plus an optional Catalog payload,
 * with every field defaulting when its key is absent.
 */
package com.seldaro.core.feature.catalog.network

import com.seldaro.core.feature.catalog.model.Catalog
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatalogResponse(
    @SerialName("status") val status: String = "",
    @SerialName("message") val message: String = "",
    @SerialName("payload") val payload: Catalog? = null
)
