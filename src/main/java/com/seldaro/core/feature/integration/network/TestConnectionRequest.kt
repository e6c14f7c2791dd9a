/*
 * Serializable payload naming the integration config and business whose connection is to be
 * tested.
 */
package com.seldaro.core.feature.integration.network

import kotlinx.serialization.Serializable

@Serializable
data class TestConnectionRequest(
    val integrationConfigId: String,
    val businessId: String
)
