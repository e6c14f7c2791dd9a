/*
 * Serializable program query: four string filters default to blank, and paging defaults to page 1
 * with 20 items.
 */
package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

@Serializable
data class ListProgramRequest(
    val ownerUserId: String = "",
    val businessId: String  = "",
    val category: String    = "",
    val status: String      = "",
    val page: Int           = 1,
    val limit: Int          = 20
)
