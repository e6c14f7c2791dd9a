package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

// ---- Restock alerts ----

@Serializable
internal data class DeleteRestockAlertResponse(
    val status: String = "",
    val message: String = ""
)
