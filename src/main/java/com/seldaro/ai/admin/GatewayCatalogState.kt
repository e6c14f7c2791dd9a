package com.seldaro.ai.admin

import com.seldaro.core.feature.aigateway.model.AiGatewayModel

/** State of the gateway model catalog: load progress, access and the listed models. */
data class GatewayCatalogState(
    val isLoading: Boolean = false,
    val access: CatalogAccess = CatalogAccess.Unknown,
    val models: List<AiGatewayModel> = emptyList(),
    val error: String? = null,
)
