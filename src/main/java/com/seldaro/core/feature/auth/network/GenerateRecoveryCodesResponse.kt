/*
 * Decoded recovery-code response; each field falls back to empty when absent from the input.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
data class GenerateRecoveryCodesResponse(
    val status:  String = "",
    val message: String = "",
    val codes:   List<String> = emptyList(),
)
