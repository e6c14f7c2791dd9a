package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

/** Request for one storage location by id. */
@Serializable
data class RetrieveStorageLocationRequest(
    val id: String = "",
)
