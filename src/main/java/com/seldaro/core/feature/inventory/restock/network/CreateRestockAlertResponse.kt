/*
 * Carries a status, message and optional RestockAlert payload; the defaults let absent keys decode
 * as empty strings or null.
 */
package com.seldaro.core.feature.inventory.restock.network

import com.seldaro.core.feature.inventory.restock.model.RestockAlert
import kotlinx.serialization.Serializable

@Serializable
data class CreateRestockAlertResponse(
    val status: String = "",
    val message: String = "",
    val payload: RestockAlert? = null,
)
