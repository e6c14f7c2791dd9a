package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so a reply that lacks status or message still decodes.
 */
@Serializable
data class DeleteUOMResponse(
    val status: String = "",
    val message: String = ""
)
