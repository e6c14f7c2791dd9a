/*
 * Serializable request carrying optional identifiers for a backorder configuration lookup; every
 * field defaults to null, so any subset may be set.
 */
package com.seldaro.core.feature.preorder.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBackorderConfigRequest(
    val configId: String? = null,
    val productId: String? = null,
    val businessId: String? = null,
    val storeId: String? = null
)
