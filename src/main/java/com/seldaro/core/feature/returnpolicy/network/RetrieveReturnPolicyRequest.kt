/*
 * Serializable request carrying business, store and policy ids, each defaulting to an empty string
 * when omitted.
 */
package com.seldaro.core.feature.returnpolicy.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveReturnPolicyRequest(
    val businessId: String = "",
    val storeId: String = "",
    val id: String = "" // Return Policy Id
)
