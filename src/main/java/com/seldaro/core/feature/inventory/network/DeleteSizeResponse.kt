package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

/**
 * DELETE SIZE RESPONSE
 */
@Serializable
data class DeleteSizeResponse(
    val status: String = "",
    val message: String = ""
)
