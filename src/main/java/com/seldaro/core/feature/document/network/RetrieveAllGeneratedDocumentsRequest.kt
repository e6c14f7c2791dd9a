/*
 * Serializable payload of a business id, an optional type and paging values that default to page 1
 * and limit 50.
 */
package com.seldaro.core.feature.document.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAllGeneratedDocumentsRequest(
    val businessId: String = "",
    val type: String? = null,
    val page: Int = 1,
    val limit: Int = 50,
)
