package com.seldaro.core.feature.integration.model

import kotlinx.serialization.Serializable

/**
 * Data types that can be synced
 */
@Serializable
enum class SyncDataType {
    /**
     * Constant names are the serialized form, so a rename breaks decoding of older payloads.
     */
    PRODUCTS,
    ORDERS,
    CUSTOMERS,
    INVENTORY
}
