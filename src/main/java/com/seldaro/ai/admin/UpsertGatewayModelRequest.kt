package com.seldaro.ai.admin

import kotlinx.serialization.Serializable

/** Body the upsert endpoints share. */
@Serializable
data class UpsertGatewayModelRequest(
    val modelId: String = "",
    val displayName: String = "",
    val vendor: String = "",
    val contextWindowTokens: Int = 0,
    val supportsTools: Boolean = false,
    val supportsVision: Boolean = false,
    val enabled: Boolean = true,
)
