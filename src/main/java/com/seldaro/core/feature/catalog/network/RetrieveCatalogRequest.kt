/*
 * Serializable request carrying one businessId, which defaults to an empty string when absent.
 */
package com.seldaro.core.feature.catalog.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCatalogRequest(val businessId: String = ""){
}
