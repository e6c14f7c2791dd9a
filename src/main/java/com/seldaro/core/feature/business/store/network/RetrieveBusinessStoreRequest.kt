/*
 * Carries a single required businessId; lacking a default, decoding fails if it is absent.
 */
package com.seldaro.core.feature.business.store.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBusinessStoreRequest(
    val businessId: String
)
