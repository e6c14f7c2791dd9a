/*
 * One page of product search results, with paging counts and facets, decoded by
 * kotlinx.serialization from the response envelope's payload.
 */
package com.seldaro.core.feature.search.network

import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.search.model.SearchFacet
import kotlinx.serialization.Serializable

/**
 * The defaults let JSON with missing keys still decode, as empty lists, zero, page 1 or limit 20.
 */
@Serializable
internal data class SearchProductsPayload(
    val items: List<Product>        = emptyList(),
    val total: Long                 = 0,
    val page: Int                   = 1,
    val limit: Int                  = 20,
    val hasMore: Boolean            = false,
    val facets: List<SearchFacet>   = emptyList(),
    val queryTimeMs: Long           = 0,
)
