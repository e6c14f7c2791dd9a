/*
 * Request body for changing an integration's sync settings, serializable with
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.integration.network

import kotlinx.serialization.Serializable

/**
 * Only id and businessId are required; every sync setting defaults to null.
 */
@Serializable
data class UpdateIntegrationConfigRequest(
    val id: String,
    val businessId: String,
    val syncEnabled: Boolean? = null,
    val syncProducts: Boolean? = null,
    val syncOrders: Boolean? = null,
    val syncCustomers: Boolean? = null,
    val syncInventory: Boolean? = null,
    val syncIntervalMinutes: Int? = null,
)
