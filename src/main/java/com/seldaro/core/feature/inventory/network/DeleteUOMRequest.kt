package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

/** Request to delete one unit of measure by id. */
@Serializable
data class DeleteUOMRequest(
    val id: String = ""
)
