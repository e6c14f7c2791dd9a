/*
 * Holds the decoded reply to a restock-alert lookup, with the alerts carried as a list.
 */
package com.seldaro.core.feature.inventory.restock.network

import com.seldaro.core.feature.inventory.restock.model.RestockAlert
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys absent from the input decode to empty values instead of
 * failing.
 */
@Serializable
data class RetrieveRestockAlertResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<RestockAlert> = emptyList()
)
