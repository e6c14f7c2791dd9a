/*
 * Serializable paging and filter parameters for listing businesses; by default it asks for page 1
 * with 20 items and no filters.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBusinessesRequest(
    val page: Int = 1,
    val limit: Int = 20,
    val search: String? = null,
    val businessTypeId: String? = null,
    val status: String? = null,
    val verificationStatus: String? = null
)
