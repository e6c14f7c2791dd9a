/*
 * Decodes the clear-searches reply; missing status or message keys become empty strings.
 */
package com.seldaro.core.feature.search.network

import kotlinx.serialization.Serializable

@Serializable
data class ClearRecentSearchesResponse(
    val status: String = "",
    val message: String = "",
)
