/*
 * Serializable request payload naming a business and, optionally, a store; storeId defaults to
 * empty.
 */
package com.seldaro.core.feature.appbuild.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveStoreFcmConfigRequest(
    val businessId: String,
    val storeId: String = ""
)
