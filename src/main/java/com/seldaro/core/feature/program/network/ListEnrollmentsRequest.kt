/*
 * Serializable enrollment query; every field has a default, giving page 1 with 20 items.
 */
package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

@Serializable
data class ListEnrollmentsRequest(
    val userId: String = "",
    val status: String = "",
    val page: Int = 1,
    val limit: Int = 20
)
