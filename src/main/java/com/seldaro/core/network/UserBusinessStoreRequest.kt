/*
 * Serializable user and business ID pair with a store ID that callers may omit.
 */
package com.seldaro.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UserBusinessStoreRequest(
    val userId: String,
    val businessId: String,
    val storeId: String = "",
)
