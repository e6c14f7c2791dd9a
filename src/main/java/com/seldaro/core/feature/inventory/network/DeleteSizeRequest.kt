package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

/**
 * DELETE SIZE REQUEST
 */
@Serializable
data class DeleteSizeRequest(
    val id: String = ""
)
