/*
 * Holds the settings, sync timestamps and running totals for one business's integration with a
 * sales channel as an immutable, serializable value, changed by copying it with new field values.
 */
package com.seldaro.core.feature.integration.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each one as optional when
 * decoding. A missing key takes its default: for example, platform becomes SHOPIFY, status becomes
 * PENDING and the sync interval becomes 60 minutes.
 */
@Serializable
data class IntegrationConfig(
    val businessId: String = "",
    val platform: ChannelPlatform = ChannelPlatform.SHOPIFY,
    val displayName: String = "",
    val status: IntegrationStatus = IntegrationStatus.PENDING,

    // Sync Settings
    val syncEnabled: Boolean = true,
    val syncProducts: Boolean = true,
    val syncOrders: Boolean = true,
    val syncCustomers: Boolean = true,
    val syncInventory: Boolean = true,
    val syncIntervalMinutes: Int = 60,

    // Last Sync Details
    val lastProductSyncAt: String = "",
    val lastOrderSyncAt: String = "",
    val lastInventorySyncAt: String = "",
    val lastCustomerSyncAt: String = "",

    // Webhook Registration
    val webhookRegistered: Boolean = false,

    // Error Tracking
    val errorMessage: String = "",

    // Sync Totals
    val totalProductsSynced: Int = 0,
    val totalOrdersSynced: Int = 0,
    val totalCustomersSynced: Int = 0,
) : BaseDataClass()
