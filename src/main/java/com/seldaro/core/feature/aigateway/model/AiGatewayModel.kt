/*
 * Serializable record describing one AI gateway model; every field has a default, so
 * kotlinx.serialization fills in empty, zero, false or true values when input omits them.
 */
package com.seldaro.core.feature.aigateway.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class AiGatewayModel(
    val modelId: String = "",
    val displayName: String = "",
    val vendor: String = "",
    val contextWindowTokens: Int = 0,
    val supportsTools: Boolean = false,
    val supportsVision: Boolean = false,
    val enabled: Boolean = true,
    val isDeleted: Int = 0
) : BaseDataClass()
