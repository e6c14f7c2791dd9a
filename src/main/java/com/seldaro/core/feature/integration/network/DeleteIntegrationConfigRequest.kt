/*
 * Serializable payload carrying an id together with its businessId.
 */
package com.seldaro.core.feature.integration.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteIntegrationConfigRequest(
    val id: String,
    val businessId: String,
)
