/*
 * Serializable paging request keyed by program and user ids; omitted fields default to page 1,
 * limit 20.
 */
package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

@Serializable
data class ListSubmissionsRequest(
    val programId: String = "",
    val userId: String = "",
    val page: Int = 1,
    val limit: Int = 20
)
