/*
 * Serializable response whose Catalog list in payload defaults to null, so null and empty differ.
 */
package com.seldaro.core.feature.catalog.network

import com.seldaro.core.feature.catalog.model.Catalog
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCatalogResponse(val payload: List<Catalog>? = null){
}
