/*
 * Serializable reply with a status, a message and a RestockAlert list; absent fields decode as
 * empty values.
 */
package com.seldaro.core.feature.inventory.restock.network

import com.seldaro.core.feature.inventory.restock.model.RestockAlert
import kotlinx.serialization.Serializable

@Serializable
data class CheckRestockAlertsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<RestockAlert> = emptyList()
)
