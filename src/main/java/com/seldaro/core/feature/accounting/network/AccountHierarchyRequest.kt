/*
 * Serializable payload: a business ID plus an optional, null-defaulted root account ID.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountHierarchyRequest(
    val businessId: String,
    val rootAccountId: String? = null
)
