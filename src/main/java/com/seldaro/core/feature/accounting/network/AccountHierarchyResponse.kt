/*
 * Serializable envelope of status, message and event strings around hierarchy nodes; a missing
 * payload decodes as an empty list.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountHierarchyResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<AccountHierarchyNode> = emptyList()
)
