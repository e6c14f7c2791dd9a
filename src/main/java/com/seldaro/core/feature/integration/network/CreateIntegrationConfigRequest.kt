/*
 * Request body for creating a sales-channel integration, requiring only the business and platform;
 * credentials, shop identifiers and sync settings fall back to empty strings, region "IN", all
 * sync flags on and a 60-minute interval.
 */
package com.seldaro.core.feature.integration.network

import com.seldaro.core.feature.integration.model.ChannelPlatform
import kotlinx.serialization.Serializable

/**
 * Fields a given platform does not use are left as empty strings.
 */
@Serializable
data class CreateIntegrationConfigRequest(
    val businessId: String,
    val platform: ChannelPlatform,
    val displayName: String = "",
    val shopDomain: String = "",
    val siteUrl: String = "",
    val apiKey: String = "",
    val apiSecret: String = "",
    val sellerId: String = "",
    val marketplaceId: String = "",
    val region: String = "IN",
    val syncProducts: Boolean = true,
    val syncOrders: Boolean = true,
    val syncCustomers: Boolean = true,
    val syncInventory: Boolean = true,
    val syncIntervalMinutes: Int = 60
)
