/*
 * Carries one page of businesses with the total count and paging fields.
 */
package com.seldaro.core.feature.business.business.network

import com.seldaro.core.feature.business.business.model.Business
import kotlinx.serialization.Serializable

/**
 * Defaults let missing JSON keys decode as an empty first page.
 */
@Serializable
data class BusinessListPayload(
    val businesses: List<Business> = emptyList(),
    val total: Long        = 0L,
    val page: Int          = 1,
    val limit: Int         = 20,
    val hasMore: Boolean   = false,
)
